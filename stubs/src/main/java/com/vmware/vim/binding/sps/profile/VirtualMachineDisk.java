/*
 * Stand-in for the outside binding type VirtualMachineDisk: a virtual disk, named by its virtual
 * machine and its device key.
 */
package com.vmware.vim.binding.sps.profile;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.Serializable;

public interface VirtualMachineDisk extends Serializable {

   ManagedObjectReference getVm();

   void setVm(ManagedObjectReference vm);

   int getDiskKey();

   void setDiskKey(int diskKey);
}
