/*
 * Stand-in for the outside binding class ComplianceResultForVmDiskImpl: the data object behind
 * ComplianceResultForVmDisk.
 */
package com.vmware.vim.binding.impl.sps.profile;

import com.vmware.vim.binding.impl.vim.profile.ComplianceResultImpl;
import com.vmware.vim.binding.sps.profile.ComplianceResultForVmDisk;
import com.vmware.vim.binding.sps.profile.VirtualMachineDisk;

public class ComplianceResultForVmDiskImpl extends ComplianceResultImpl
      implements ComplianceResultForVmDisk {

   private static final long serialVersionUID = 1L;

   private VirtualMachineDisk _vmDisk;

   public ComplianceResultForVmDiskImpl() {
   }

   @Override
   public VirtualMachineDisk getVmDisk() {
      return _vmDisk;
   }

   @Override
   public void setVmDisk(VirtualMachineDisk vmDisk) {
      _vmDisk = vmDisk;
   }
}
