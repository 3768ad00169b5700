/*
 * Stand-in for the outside binding type ComplianceResultForVmDisk: a compliance result for one
 * virtual disk.
 */
package com.vmware.vim.binding.sps.profile;

import com.vmware.vim.binding.vim.profile.ComplianceResult;

public interface ComplianceResultForVmDisk extends ComplianceResult {

   VirtualMachineDisk getVmDisk();

   void setVmDisk(VirtualMachineDisk vmDisk);
}
