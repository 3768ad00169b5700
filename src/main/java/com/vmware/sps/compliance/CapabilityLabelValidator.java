package com.vmware.sps.compliance;

import com.vmware.sps.InventoryService;
import com.vmware.vim.binding.vim.fault.AlreadyExists;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.core.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Validates Label Capability for correctness type/range/constraints
 */
public class CapabilityLabelValidator implements Validator<String> {
   
   /**
    * Set once in the constructor. The validator keeps no other state, so one instance can be
    * reused for many labels.
    */
   private InventoryService _inventoryService = null;
   private static final int MAX_LABEL_SIZE = 512; // TODO : check on this size
   private static final Log _logger = LogFactory.getLog(CapabilityLabelValidator.class);
   
   //Constructor
   public CapabilityLabelValidator(InventoryService inventoryService) {
      this._inventoryService = inventoryService;
   }
   
   /**
    * This API is used to validate custom-labels and system-labels 
    */
   @Override
   public boolean isValidParam(String label, Future future) {
      // Rejects null, blank or over-long labels before any inventory lookup. Whitespace-only
      // counts as empty, but the 512 limit is checked on the untrimmed length.
      if (label == null || label.trim().isEmpty() || label.length() > MAX_LABEL_SIZE) {
         _logger.error("invalid label: " + label);
         future.setException(new InvalidArgument("capability.label"));
         return false;
      }
      
      //check if this label is a custom label, if so set an exception on the future
      if(_inventoryService.isCustomLabelPresent(label)){
         _logger.error("custom label already exists: " + label);
         future.setException(new AlreadyExists("capability.label"));
         return false;
      }
      
      //check if this label is a system label, if so set an exception on the future
      if(_inventoryService.isSystemLabelPresent(label)){
         _logger.error("system label already exists: " + label);
         future.setException(new AlreadyExists("capability.label"));
         return false;
      }
      
      // Only reached when the label is well formed and is in neither label set.
      return true;
   }
}
