package com.vmware.sps.compliance;

import com.vmware.sps.InventoryService;
import com.vmware.vim.binding.sps.VirtualDiskMarker;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This API is used to validate task to track status of various operations performed on VM.
 * 
 */
public class TrackTaskValidator implements Validator<Object[]> {
   private VmValidator _vmValidator;
   private VmHomeProfileValidator _vmHomeProfileValidator;
   private DiskProfileValidator _diskProfileValidator;
   private static final Log _logger = LogFactory.getLog(TrackTaskValidator.class);
   
   /**
    * Builds private sub-validators over the shared inventory and adapter server.
    */
   public TrackTaskValidator(InventoryService inventoryService, AdapterServer adapterServer) {
      _vmValidator = new VmValidator(inventoryService);
      _vmHomeProfileValidator = new VmHomeProfileValidator(inventoryService, adapterServer);
      _diskProfileValidator = new DiskProfileValidator(inventoryService, adapterServer);
   
   }

   @Override
   public boolean isValidParam(Object[] params, Future future) {
      
      // Expects exactly the layout vm, homeProfile and disk markers. A shorter array or other
      // element types throw instead of setting a fault.
      ManagedObjectReference vm = (ManagedObjectReference) params[0];
      ManagedObjectReference homeProfile = (ManagedObjectReference) params[1];
      VirtualDiskMarker[] diskProfiles = (VirtualDiskMarker[]) params[2];
      
      //check to see whether this VM is in inventory
      if (!_vmValidator.isValidParam(vm, future)) {
         return false;
      }

      //check to see whether the home profile is valid
      if (!_vmHomeProfileValidator.isValidParam(homeProfile, future)) {
         return false;
      }

      // Disk markers are validated only when a VM is given. With a null VM they are ignored
      // entirely.
      if (vm != null) {
         //check to see whether the disc profile for this VM is valid
         if (!_diskProfileValidator.isValidParam(diskProfiles, future)) {
            return false;
         }
      }
      
      return true;
   }
}
