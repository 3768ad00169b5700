/*
 * Implements the custom label capability on top of StorageLabelCapabilityImpl, tagging its
 * instances with a separate object type and building their moIds from a provider id.
 */
package com.vmware.sps.datastore;

import com.vmware.sps.InventoryService;
import com.vmware.vim.binding.sps.datastore.CustomLabelCapability;
import com.vmware.vim.vmomi.core.Future;

public class CustomLabelCapabilityImpl extends StorageLabelCapabilityImpl implements CustomLabelCapability {
   private static final String CUSTOM_CAPABILITY = "customCapability";
   private static final String CUSTOM_CAPABILITY_TAG = "CustomLabelCapability";

   public CustomLabelCapabilityImpl(StorageCapabilityService storageCapabilityService, InventoryService inventoryService, StorageCapabilityInfo storageCapabilityInfo) {
      super(storageCapabilityService, inventoryService, storageCapabilityInfo);
      super.setObjType(CUSTOM_CAPABILITY_TAG);
   }


   /**
    * For example, provider id "p1" gives "customCapability-p1", and a null id gives
    * "customCapability-null".
    */
   public static String generateMoId(String providerId) {
         return CUSTOM_CAPABILITY+"-"+providerId;
   }
   /**
    * The future is set before the document update runs, so the caller already holds the new
    * description if that update throws.
    */
   public void updateDescription(String desc, Future task) {
      _description = desc;
      task.set(_description);
      updateStorageCapabilityDocument();
   }
}
