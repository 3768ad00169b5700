/*
 * Stand-in for the outside binding class RollupComplianceResultImpl: the data object behind
 * RollupComplianceResult.
 */
package com.vmware.vim.binding.impl.sps.profile;

import com.vmware.vim.binding.sps.profile.RollupComplianceResult;
import com.vmware.vim.binding.vim.profile.ComplianceResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Calendar;

public class RollupComplianceResultImpl implements RollupComplianceResult {

   private static final long serialVersionUID = 1L;

   private ManagedObjectReference _entity;
   private ComplianceResult[] _result;
   private String _rollupComplianceStatus;
   private Calendar _oldestCheckTime;

   public RollupComplianceResultImpl() {
   }

   @Override
   public ManagedObjectReference getEntity() {
      return _entity;
   }

   @Override
   public void setEntity(ManagedObjectReference entity) {
      _entity = entity;
   }

   @Override
   public ComplianceResult[] getResult() {
      return _result;
   }

   @Override
   public void setResult(ComplianceResult[] result) {
      _result = result;
   }

   @Override
   public String getRollupComplianceStatus() {
      return _rollupComplianceStatus;
   }

   @Override
   public void setRollupComplianceStatus(String rollupComplianceStatus) {
      _rollupComplianceStatus = rollupComplianceStatus;
   }

   @Override
   public Calendar getOldestCheckTime() {
      return _oldestCheckTime;
   }

   @Override
   public void setOldestCheckTime(Calendar oldestCheckTime) {
      _oldestCheckTime = oldestCheckTime;
   }
}
