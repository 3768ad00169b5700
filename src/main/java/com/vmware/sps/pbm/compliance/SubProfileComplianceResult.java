package com.vmware.sps.pbm.compliance;

import com.vmware.vim.binding.pbm.compliance.PolicyStatus;
import com.vmware.vim.binding.pbm.profile.ProfileId;

/**
 * The tag and label compliance of one sub-profile for one object-backed entity.
 */
public class SubProfileComplianceResult {

   /** The profile the sub-profile belongs to. */
   ProfileId profile;
   private final boolean _provisioned;
   /**
    * This is a constant name, compared against ComplianceStatus values turned into strings.
    */
   private final String _complianceStatus;
   /**
    * Null when the sub-profile is compliant. The array is kept and returned as given, not copied.
    */
   private final PolicyStatus[] _violatedPolicies;

   /**
    * @param profile the profile the sub-profile belongs to
    * @param provisioned true when the entity was provisioned with this sub-profile
    * @param complianceStatus a ComplianceResult.ComplianceStatus constant name
    * @param violatedPolicies the policies not met; may be null
    */
   public SubProfileComplianceResult(ProfileId profile, boolean provisioned,
                                     String complianceStatus, PolicyStatus[] violatedPolicies) {
      this.profile = profile;
      _provisioned = provisioned;
      _complianceStatus = complianceStatus;
      _violatedPolicies = violatedPolicies;
   }

   /**
    * @return true when the entity was provisioned with this sub-profile
    */
   public boolean isProvsioned() {
      return _provisioned;
   }

   public String getComplianceStatus() {
      return _complianceStatus;
   }

   public PolicyStatus[] getViolatedPolicies() {
      return _violatedPolicies;
   }
}
