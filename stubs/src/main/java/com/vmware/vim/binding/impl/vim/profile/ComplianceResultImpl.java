/*
 * Stand-in for the outside binding class ComplianceResultImpl: the data object behind
 * ComplianceResult, with the data object behind its nested ComplianceFailure.
 */
package com.vmware.vim.binding.impl.vim.profile;

import com.vmware.vim.binding.vim.profile.ComplianceResult;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Calendar;

public class ComplianceResultImpl implements ComplianceResult {

   private static final long serialVersionUID = 1L;

   private ManagedObjectReference _profile;
   private String _complianceStatus;
   private ManagedObjectReference _entity;
   private Calendar _checkTime;
   private ComplianceFailure[] _failure;

   public ComplianceResultImpl() {
   }

   @Override
   public ManagedObjectReference getProfile() {
      return _profile;
   }

   @Override
   public void setProfile(ManagedObjectReference profile) {
      _profile = profile;
   }

   @Override
   public String getComplianceStatus() {
      return _complianceStatus;
   }

   @Override
   public void setComplianceStatus(String complianceStatus) {
      _complianceStatus = complianceStatus;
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
   public Calendar getCheckTime() {
      return _checkTime;
   }

   @Override
   public void setCheckTime(Calendar checkTime) {
      _checkTime = checkTime;
   }

   @Override
   public ComplianceFailure[] getFailure() {
      return _failure;
   }

   @Override
   public void setFailure(ComplianceFailure[] failure) {
      _failure = failure;
   }

   public static class ComplianceFailureImpl implements ComplianceResult.ComplianceFailure {

      private static final long serialVersionUID = 1L;

      private String _failureType;
      private LocalizableMessage _message;

      public ComplianceFailureImpl() {
      }

      @Override
      public String getFailureType() {
         return _failureType;
      }

      @Override
      public void setFailureType(String failureType) {
         _failureType = failureType;
      }

      @Override
      public LocalizableMessage getMessage() {
         return _message;
      }

      @Override
      public void setMessage(LocalizableMessage message) {
         _message = message;
      }
   }
}
