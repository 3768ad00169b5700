/*
 * Stand-in for the outside binding type ComplianceResult: the outcome of checking an entity
 * against a profile, with the failures found.
 */
package com.vmware.vim.binding.vim.profile;

import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.Serializable;
import java.util.Calendar;

public interface ComplianceResult extends Serializable {

   ManagedObjectReference getProfile();

   void setProfile(ManagedObjectReference profile);

   String getComplianceStatus();

   void setComplianceStatus(String complianceStatus);

   ManagedObjectReference getEntity();

   void setEntity(ManagedObjectReference entity);

   Calendar getCheckTime();

   void setCheckTime(Calendar checkTime);

   ComplianceFailure[] getFailure();

   void setFailure(ComplianceFailure[] failure);

   /** The values of complianceStatus. */
   enum Status {
      compliant,
      nonCompliant,
      unknown
   }

   /** One reason why an entity does not comply. */
   interface ComplianceFailure extends Serializable {

      String getFailureType();

      void setFailureType(String failureType);

      LocalizableMessage getMessage();

      void setMessage(LocalizableMessage message);
   }
}
