package com.vmware.sps.profile;

import com.vmware.vim.binding.impl.sps.profile.VirtualMachineDiskImpl;
import com.vmware.vim.binding.impl.vim.profile.ComplianceResultImpl;
import com.vmware.vim.binding.sps.profile.VirtualMachineDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.server.AdapterServer;

/**
 *  Internal interface for compliance manager.
 */
public interface ComplianceManager
   extends com.vmware.vim.binding.sps.profile.ComplianceManager
{
   /**
    * Check rollup compliance for the given VMs
    */
   void checkRollupComplianceForVm(
           ManagedObjectReference[] vms, 
           AdapterServer adapter
           ) throws InvalidArgument;
   
   /**
    * Update rollup compliance for associate
    */
   void updateRollupOnAssociate(
           ManagedObjectReference profileMoRef,
           ManagedObjectReference entityMoRef,
           VirtualMachineDiskImpl vmdisk
           );
   
   /**
    * Update storage compliance result for a VM
    */
   void updateStorageComplianceResultForVM(ComplianceResultImpl result);
   
   /**
    * Update rollup compliance for dissociate
    */
   void updateRollupOnDissociate(
           ManagedObjectReference profileMoRef,
           ManagedObjectReference entityMoRef,
           VirtualMachineDiskImpl vmdisk
           );
   
   /**
    * Delete vmDisk query and compliance calculation result for a deleted vDisk
    */
   void deleteStorageComplianceResultForVMDisk(
           ManagedObjectReference profileMoRef,
           StorageProfileImpl storageProfileMoRef,
           VirtualMachineDisk disk
           );
   
   /**
    * check and update compliance for a single VM
    */
   ComplianceResultImpl checkComplianceForVirtualMachine(
           StorageProfile profile,
           ManagedObjectReference entityMoRef
           );
   
   /**
    * check license for vDisks
    */
   void checkDisksLicense(VirtualMachineDisk[] disks);
   
   /**
    * check license for vms
    */
   void checkVmsLicense(ManagedObjectReference[] vms);
}
