/*
 * Checks the disk markers of a virtual machine. Each marker must identify its disk, and any
 * profile it names must resolve, through the inventory and then the adapter server, to a
 * StorageProfile managed object. Markers are checked in array order, the disk identity before the
 * profile, and the first failure sets an InvalidArgument on the future and ends the check with
 * false.
 */
package com.vmware.sps.compliance;

import com.vmware.sps.InventoryService;
import com.vmware.sps.profile.StorageProfileData;
import com.vmware.vim.binding.sps.VirtualDiskMarker;
import com.vmware.vim.binding.sps.profile.StorageProfile;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Validates disk profile for correctness type/range/constraints
 */
public class DiskProfileValidator implements Validator<VirtualDiskMarker[]> {
   private InventoryService _inventoryService;
   /**
    * Turns the managed-object id kept in the inventory's profile data into the managed object
    * itself.
    */
   private AdapterServer _adapterServer;
   private static final Log _logger = LogFactory.getLog(DiskProfileValidator.class);

   public DiskProfileValidator(InventoryService inventoryService, AdapterServer adapterServer) {
      this._inventoryService = inventoryService;
      this._adapterServer = adapterServer;
   }

   @Override
   public boolean isValidParam(VirtualDiskMarker[] diskProfiles, Future future) {
      // A null array means there are no disks to check, so it passes without setting anything on
      // the future, though an error is still logged.
      if (diskProfiles == null) {
         _logger.error("input diskProfile is null");
         return true; //no disk profiles to check
      }
      
      //a VirtualMachine can have more than one disc
      for (VirtualDiskMarker diskMarker : diskProfiles) {
         
         //check for disc
         if (!isValidVirtualDiskMarker(diskMarker, future)) {
            _logger.error("invalid virtual disk marker: " + diskMarker);
            return false;
         }
         
         //check for profile for disc
         if (!isValidDiskProfile(diskMarker, future)) {
            _logger.error("invalid disk profile for disk marker: " + diskMarker);
            return false;
         }
      }
      return true;
   }
   
   private boolean isValidVirtualDiskMarker(VirtualDiskMarker diskMarker, Future future) {
      // A null entry in the array fails here, before the profile check can dereference it.
      if (diskMarker == null) {
         _logger.error("diskMarker is null");
         future.setException(new InvalidArgument("disk"));
         return false;
      }
      
      // A disk key identifies the disk on its own. Without one, controller type, bus number and
      // unit number are all required, checked in that order, so the fault names the first missing
      // field.
      if (diskMarker.getDiskKey() == null) {
         if (diskMarker.getControllerType() == null) {
            _logger.error("controller type is null for disk marker: " + diskMarker);
            future.setException(new InvalidArgument("disk.controllerType"));
            return false;
         }
         if (diskMarker.getBusNumber() == null) {
            _logger.error("bus number is null for disk marker: " + diskMarker);
            future.setException(new InvalidArgument("disk.busNumber"));
            return false;
         }
         if (diskMarker.getUnitNumber() == null) {
            _logger.error("unit numer is null for disk marker: " + diskMarker);
            future.setException(new InvalidArgument("disk.unitNumber"));
            return false;
         }
      }
      return true;
   }
   
   private boolean isValidDiskProfile(VirtualDiskMarker diskMarker, Future future){
      // A marker with no profile is valid. Otherwise the reference's value is used as the
      // inventory id: value P gives getStorageProfile(P), whose moId is then looked up on the
      // adapter server.
      if (diskMarker.getProfile() != null) {
         StorageProfile diskProfileMo = null;
         String diskProfileId = diskMarker.getProfile().getValue();
         
         StorageProfileData spd = _inventoryService.getStorageProfile(diskProfileId);
         if(spd != null) {
            diskProfileMo = (StorageProfile) _adapterServer.lookupManagedObject(spd.getMoId());
         }
         
         // Fails both when the inventory has no data for the id and when the adapter server
         // returns no object for the stored moId.
         if (diskProfileMo == null) {
            _logger.error("Could not find the profile for VM configuration");
            future.setException(new InvalidArgument("disk.profile"));
            return false;
         }
      }
      return true;
   }
}
