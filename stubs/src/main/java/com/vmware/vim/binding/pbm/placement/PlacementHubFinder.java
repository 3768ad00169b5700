/*
 * Stand-in for the outside binding interface PlacementHubFinder: a provider that finds the hubs
 * (datastores, storage pods) on which subjects can be placed, or checks hubs against a profile.
 * Each result is delivered through the trailing future. The nested Info is its registration record.
 */
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.provider.Provider;
import com.vmware.vim.binding.pbm.provider.ProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface PlacementHubFinder extends Provider {

   void findHubs(PlacementHub[] hubsToSearch, SubjectRequirement[] requirements,
         Future<PlacementSolution[]> result);

   void findHubsWithSpec(PlacementHub[] hubsToSearch, PlacementSubject entity,
         CapabilityBasedProfileCreateSpec profileToBeCreated, Future<PlacementSolution[]> result);

   void findMatchingHub(PlacementHub[] hubsToSearch, ProfileId profile,
         Future<CompatibilityResult[]> result);

   void findMatchingHubWithSpec(PlacementHub[] hubsToSearch,
         CapabilityBasedProfileCreateSpec profileToBeCreated, Future<CompatibilityResult[]> result);

   public static class Info extends ProviderInfo {

      private static final long serialVersionUID = 1L;

      private String _capabilityName;
      private String _hubType;

      public Info() {
      }

      public Info(String uniqueId, String summary, String description, String capabilityName,
            String hubType, ManagedObjectReference provider) {
         super(uniqueId, summary, description, provider);
         _capabilityName = capabilityName;
         _hubType = hubType;
      }

      public String getCapabilityName() {
         return _capabilityName;
      }

      public void setCapabilityName(String capabilityName) {
         _capabilityName = capabilityName;
      }

      public String getHubType() {
         return _hubType;
      }

      public void setHubType(String hubType) {
         _hubType = hubType;
      }
   }
}
