/*
 * Stand-in for the outside binding class VirtualMachineDiskImpl: the data object behind
 * VirtualMachineDisk.
 */
package com.vmware.vim.binding.impl.sps.profile;

import com.vmware.vim.binding.sps.profile.VirtualMachineDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VirtualMachineDiskImpl implements VirtualMachineDisk {

   private static final long serialVersionUID = 1L;

   private ManagedObjectReference _vm;
   private int _diskKey;

   public VirtualMachineDiskImpl() {
   }

   @Override
   public ManagedObjectReference getVm() {
      return _vm;
   }

   @Override
   public void setVm(ManagedObjectReference vm) {
      _vm = vm;
   }

   @Override
   public int getDiskKey() {
      return _diskKey;
   }

   @Override
   public void setDiskKey(int diskKey) {
      _diskKey = diskKey;
   }
}
