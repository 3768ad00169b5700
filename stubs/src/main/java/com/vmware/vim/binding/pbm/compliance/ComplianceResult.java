/*
 * Stand-in for the outside binding type ComplianceResult: the outcome of a compliance check of one
 * entity against a profile (status name from ComplianceStatus, and the violated policies).
 */
package com.vmware.vim.binding.pbm.compliance;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ProfileId;

import java.io.Serializable;

public class ComplianceResult implements Serializable {

   private static final long serialVersionUID = 1L;

   private ServerObjectRef _object;
   private ProfileId _profile;
   private String _complianceStatus;
   private PolicyStatus[] _violatedPolicies;

   public ComplianceResult() {
   }

   public ServerObjectRef getObject() {
      return _object;
   }

   public void setObject(ServerObjectRef object) {
      _object = object;
   }

   public ProfileId getProfile() {
      return _profile;
   }

   public void setProfile(ProfileId profile) {
      _profile = profile;
   }

   public String getComplianceStatus() {
      return _complianceStatus;
   }

   public void setComplianceStatus(String complianceStatus) {
      _complianceStatus = complianceStatus;
   }

   public PolicyStatus[] getViolatedPolicies() {
      return _violatedPolicies;
   }

   public void setViolatedPolicies(PolicyStatus[] violatedPolicies) {
      _violatedPolicies = violatedPolicies;
   }

   /**
    * Only these two states here; the binding enum has more, so valueOf on others throws.
    */
   public enum ComplianceStatus {
      compliant, nonCompliant
   }
}
