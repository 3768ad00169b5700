/*
 * Stand-in for the outside profile-based management container's ComplianceResultFactory: builds
 * the compliance result of one entity.
 */
package com.vmware.pbm.util;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.profile.ProfileId;

public final class ComplianceResultFactory {

   private ComplianceResultFactory() {
   }

   /**
    * @return a result for the entity checked against the profile, with the status by its name
    */
   public static ComplianceResult createComplianceResult(ServerObjectRef object, ProfileId profile,
         ComplianceResult.ComplianceStatus status) {
      ComplianceResult result = new ComplianceResult();
      result.setObject(object);
      result.setProfile(profile);
      result.setComplianceStatus(status.toString());
      return result;
   }
}
