package com.vmware.sps.profile;

import com.vmware.vim.binding.impl.sps.profile.StorageProfile_Impl;
import com.vmware.vim.binding.impl.sps.profile.VirtualMachineDiskImpl;
import com.vmware.vim.binding.sps.profile.VirtualMachineDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

/**
 * A storage profile managed object, with the calls the server makes on it directly.
 */
public interface StorageProfile extends com.vmware.vim.binding.sps.profile.StorageProfile {

   void associateVirtualDisk(VirtualMachineDisk[] vmdisks, Future result);

   void dissociateVirtualDisk(VirtualMachineDisk[] vmdisks, Future result);

   /**
    * @param getLicense true to check the license of the disks' VMs first
    * @param deleteCompRes true to delete the compliance results of the disks as well
    */
   void dissociateVirtualDisk(VirtualMachineDisk[] disks, boolean getLicense, boolean deleteCompRes);

   /**
    * It returns implementation types, so an entry can go straight to the manager's
    * findAssociatedProfileForDiskInMemory.
    */
   VirtualMachineDiskImpl[] queryAssociatedDisk();

   void associateEntities(ManagedObjectReference[] vms);

   /**
    * Associates the VMs without validating them.
    */
   void associateEntitiesWithoutValidation(ManagedObjectReference[] vms);

   void dissociateEntities(ManagedObjectReference[] vms);

   /**
    * @param getLicense true to check the license of the VMs first
    */
   void dissociateEntities(ManagedObjectReference[] vms, boolean getLicense);

   StorageProfile_Impl.ConfigInfoImpl getConfig();

   ManagedObjectReference[] getEntity();

   StorageProfileData getProfileData();
}
