/*
 * Stand-in for the outside binding type RollupComplianceResult: the compliance of a virtual
 * machine and all its disks together, from their single results.
 */
package com.vmware.vim.binding.sps.profile;

import com.vmware.vim.binding.vim.profile.ComplianceResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.Serializable;
import java.util.Calendar;

public interface RollupComplianceResult extends Serializable {

   ManagedObjectReference getEntity();

   void setEntity(ManagedObjectReference entity);

   ComplianceResult[] getResult();

   void setResult(ComplianceResult[] result);

   String getRollupComplianceStatus();

   void setRollupComplianceStatus(String rollupComplianceStatus);

   Calendar getOldestCheckTime();

   void setOldestCheckTime(Calendar oldestCheckTime);
}
