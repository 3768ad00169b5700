/*
 * Extends the label capability so that inventory updates are tagged SystemLabelCapability, and
 * keeps the set of provider ids that report this capability. Provider ids are added with
 * addVasaProvider and pruned with removeVasaProvider, and isRemovable becomes true once the set is
 * empty.
 */
package com.vmware.sps.datastore;

import com.vmware.sps.InventoryService;
import com.vmware.vim.binding.sps.datastore.SystemLabelCapability;
import com.vmware.vim.vmomi.core.Future;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SystemLabelCapabilityImpl extends StorageLabelCapabilityImpl
      implements SystemLabelCapability
{
   private Set<String> vasaProviders;
   private String uniqueId;
   private static final String SYSTEM_CAPABILITY = "systemCapability";
   private static final String SYSTEM_CAPABILITY_TAG = "SystemLabelCapability";
   
   public SystemLabelCapabilityImpl(StorageCapabilityService cs,
         InventoryService inventoryService, String vasaProviderId,
         StorageCapabilityInfo info, String uniqueId)
   {
      super(cs, inventoryService, info);
      super.setObjType(SYSTEM_CAPABILITY_TAG);
      vasaProviders = new HashSet<String> ();
      vasaProviders.add(vasaProviderId);
      this.uniqueId = uniqueId;
   }
   
   /**
    * Builds the managed object id from a unique id; for example, abc gives systemCapability-abc.
    */
   public static String generateMoId(String uniqueId) {
      return SYSTEM_CAPABILITY + "-" + uniqueId;
   }
   
   /**
    * True if any provider of this capability appears in the given set; a null set gives false.
    */
   public boolean isBelongToVasaProvider(Set<String> deadVasaProviders) {
      if(deadVasaProviders != null) {
         Iterator<String> it = vasaProviders.iterator();
         while(it.hasNext()) {
            if(deadVasaProviders.contains(it.next())) {
               return true;
            }
         }
      }
      return false;
   }
   
   /**
    * Drops every provider id found in the given set; a null set leaves the providers unchanged.
    */
   public void removeVasaProvider(Set<String> deadVasaProviders) {
      if(deadVasaProviders != null) {
         Iterator<String> it = vasaProviders.iterator();
         while(it.hasNext()) {
            if(deadVasaProviders.contains(it.next())) {
               it.remove();
            }
         }
      }
   }
   
   @Override
   public void destroy(Future result)
   {
      // The providers are cleared before the parent removes the object, so isRemovable reports
      // true afterward.
      this.vasaProviders.clear();
      super.destroy(result);
   }
   
   public boolean isRemovable()
   {
      return vasaProviders.size() == 0;
   }
   
   public void addVasaProvider(String id)
   {
      vasaProviders.add(id);
   }
   
   public Set<String> getVasaProvider()
   {
      // Returns the live set rather than a copy, so changes made by the caller affect isRemovable.
      return vasaProviders;
   }
}
