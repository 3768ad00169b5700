package com.vmware.sps.util;

import com.vmware.sps.InventoryService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tells whether a virtual machine is licensed for storage profiles.
 */
public class LicenseChecker {
   private static final Log _logger = LogFactory.getLog(LicenseChecker.class);

   private final InventoryService _inventoryService;

   public LicenseChecker(InventoryService inventoryService) {
      _inventoryService = inventoryService;
   }

   /**
    * Asks the inventory whether the VM has the license. A missing VM, no answer or any failure
    * counts as not licensed.
    *
    * @return true only when the inventory says the VM is licensed
    */
   public boolean checkVmLicense(ManagedObjectReference vm) {
      // Checked first, because the failure log below reads vm.getValue().
      if (vm == null) {
         _logger.error("No virtual machine given for the license check");
         return false;
      }
      try {
         return _inventoryService.vmHasSpbmLicense(vm);
      } catch (Exception e) {
         _logger.error("License check failed for " + vm.getValue() + ", treated as not licensed: ", e);
         return false;
      }
   }
}
