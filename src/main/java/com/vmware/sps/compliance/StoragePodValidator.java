/*
 * Accepts a storage pod reference only if it is non-null and the inventory reports it present.
 * Otherwise it sets InvalidArgument("pod") on the future and returns false.
 */
package com.vmware.sps.compliance;

import com.vmware.sps.InventoryService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.core.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This API is used to validate storage pod
 * 
 */
public class StoragePodValidator implements Validator<ManagedObjectReference> {
   
   private InventoryService _inventoryService;
   private static final Log _logger = LogFactory.getLog(StoragePodValidator.class);
   
   public StoragePodValidator(InventoryService inventoryService) {
      this._inventoryService = inventoryService;
   }
   
   /**
    * This API is used to validate storage pod 
    */
   @Override
   public boolean isValidParam(ManagedObjectReference storagePod, Future future) {
      if (storagePod == null) {
         _logger.error("storagePod is null");
         future.setException(new InvalidArgument("pod"));
         return false;
      }

      // Raises the same fault as the null case, so a caller cannot tell a missing pod from an
      // unknown one; only the log line differs.
      if (!_inventoryService.isStoragePodPresent(storagePod)) {
         _logger.error("invalid storagePod: "+ storagePod);
         future.setException(new InvalidArgument("pod"));
         return false;
      }
      return true;
   }
}
