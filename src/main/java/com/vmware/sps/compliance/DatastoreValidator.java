/*
 * Confirms that every datastore reference in an array exists in the inventory. At the first
 * problem it sets InvalidArgument("datastore") on the future and returns false.
 */
package com.vmware.sps.compliance;

import com.vmware.sps.InventoryService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.core.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This API is used to validate datastore
 * 
 */
public class DatastoreValidator implements Validator<ManagedObjectReference[]> {
   
   private InventoryService _inventoryService;
   private static final Log _logger = LogFactory.getLog(DatastoreValidator.class);
   
   //Constructor
   public DatastoreValidator(InventoryService inventoryService) {
      this._inventoryService = inventoryService;
   }
   
   /**
    * This API is used to validate datastore 
    */
   @Override
   public boolean isValidParam(ManagedObjectReference[] datastore, Future future) {
      // A null array is rejected, but an empty array skips the loop and is valid.
      if (datastore == null) {
         _logger.error("input datastore is null");
         future.setException(new InvalidArgument("datastore"));
         return false;
      }
      
      // Elements are checked in order and the loop stops at the first null or unknown reference,
      // so later entries are never looked up. A null element is reported without a log line.
      for (int count = 0; count < datastore.length; count++) {
         if (datastore[count] == null) {
            future.setException(new InvalidArgument("datastore"));
            return false;
         } else if (!_inventoryService.isDatastorePresent(datastore[count])) {
            _logger.error("Invalid datastore specified: " + datastore[count].getValue());
            future.setException(new InvalidArgument("datastore"));
            return false;
         }
      }
      return true;
   }
}
