/*
 * Stand-in for the outside binding interface ProfileProvider: a provider that lists and loads the
 * profiles it owns. Each result is delivered through the trailing future.
 */
package com.vmware.vim.binding.pbm.profile.provider;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.provider.Provider;
import com.vmware.vim.vmomi.core.Future;

public interface ProfileProvider extends Provider {

   void fetchProfile(ResourceType resourceType, String category, Future<ProfileId[]> result);

   void fetchContent(ProfileId[] profileIds, Future<Profile[]> result);

   void fetchContentAsString(ProfileId profileId, PlacementHub placementHub,
         Future<String> result);

   void fetchDefaultProfile(ServerObjectRef entity, String[] vvolType, Future<ProfileId[]> result);
}
