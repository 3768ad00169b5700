/*
 * Checks an optional VM home profile reference; a null reference passes. Otherwise the reference's
 * value is looked up as a storage profile id in the inventory, and the stored moId must resolve on
 * the adapter server to a StorageProfile managed object. Failure sets
 * InvalidArgument("vmHomeProfile") on the future.
 */
package com.vmware.sps.compliance;

import com.vmware.sps.InventoryService;
import com.vmware.sps.profile.StorageProfileData;
import com.vmware.vim.binding.sps.profile.StorageProfile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This API is used to validate virtual machine home profile.
 * 
 */
public class VmHomeProfileValidator implements Validator<ManagedObjectReference> {
   private InventoryService _inventoryService;
   private AdapterServer _adapterServer;
   private static final Log _logger = LogFactory.getLog(VmHomeProfileValidator.class);

   public VmHomeProfileValidator(InventoryService inventoryService, AdapterServer adapterServer) {
      this._inventoryService = inventoryService;
      this._adapterServer = adapterServer;
   }

   @Override
   public boolean isValidParam(ManagedObjectReference vmHomeProfile, Future future) {
      if (vmHomeProfile != null) {
         StorageProfile profile = null;
         String vmHomeProfileId = vmHomeProfile.getValue();
         
         // Uses the same two-step lookup as the disk profile check, inventory data first and
         // managed object second.
         StorageProfileData spd = _inventoryService.getStorageProfile(vmHomeProfileId);
         if(spd != null) {
            profile = (StorageProfile) _adapterServer.lookupManagedObject(spd.getMoId());
         }
         
         // The profile is still null both when the inventory lacks the id and when the adapter
         // server finds no object.
         if (profile == null) {
            _logger.error("can not find home profile for: "+ vmHomeProfileId);
            future.setException(new InvalidArgument("vmHomeProfile"));
            return false;
         }
      }
      return true;
   }
}
