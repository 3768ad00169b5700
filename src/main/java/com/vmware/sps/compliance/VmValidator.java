/*
 * Checks a virtual machine reference against the inventory. It offers a throwing overload and a
 * Future overload that turns the thrown InvalidArgument into an exception on the future.
 */
package com.vmware.sps.compliance;

import com.vmware.sps.InventoryService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.core.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This API is used to validate virtual machine
 * 
 */
public class VmValidator implements Validator<ManagedObjectReference> {
   
   private InventoryService _inventoryService;
   private static final Log _logger = LogFactory.getLog(VmValidator.class);
   
   public VmValidator(InventoryService inventoryService) {
      this._inventoryService = inventoryService;
   }
   
   @Override
   public boolean isValidParam(ManagedObjectReference vm, Future future) {
      try{
         // Only InvalidArgument is caught here; any other exception from the inventory reaches the
         // caller.
         return isValidParam(vm);
      } catch(InvalidArgument e){
         _logger.error(e);
         future.setException(e);
         return false;
      }
   }
   
   public boolean isValidParam(ManagedObjectReference vm) {
      // A null reference is accepted as valid. Only a non-null reference that the inventory does
      // not recognise fails.
      if (vm != null && !_inventoryService.isValidVirtualMachine(vm)) {
         _logger.error("invalid virtual machine: "+ vm);
         throw new InvalidArgument("vm");
      }
      return true;
   }
}
