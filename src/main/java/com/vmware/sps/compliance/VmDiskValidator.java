/*
 * Validates a virtual machine disk by checking its virtual machine with a VmValidator, and reports
 * any failure as an InvalidArgument on the future.
 */
package com.vmware.sps.compliance;

import com.vmware.sps.InventoryService;
import com.vmware.vim.binding.sps.profile.VirtualMachineDisk;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.core.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This API is used to validate virtual machine disk
 * 
 */
public class VmDiskValidator implements Validator<VirtualMachineDisk> {
   
   private VmValidator _vmValidator;
   private static final Log _logger = LogFactory.getLog(VmDiskValidator.class);
   
   public VmDiskValidator(InventoryService inventoryService) {
      this._vmValidator = new VmValidator(inventoryService);
   }
   
   @Override
   public boolean isValidParam(VirtualMachineDisk vmDisk, Future future) {
      try {
         if(vmDisk == null) {
            future.setException(new InvalidArgument("Null VirtualMachineDisk"));
            return false;
         }
         
         // Uses the throwing overload. A null VM passes, while an unknown VM throws
         // InvalidArgument("vm"), which the catch below replaces with the VirtualMachineDisk
         // fault.
         return _vmValidator.isValidParam(vmDisk.getVm());
      } catch(Exception e) {
         _logger.error(e);
         future.setException(new InvalidArgument("VirtualMachineDisk"));
         return false;
      }
   
   }
}
