/*
 * Stand-in for the outside storage monitoring container's PolicyManager: answers questions about
 * profiles that need the storage providers' view (compliance of provider objects, the
 * vendor-specific content of a profile, the profiles of capability resources).
 */
package com.vmware.vim.sms.policy;

import com.vmware.pbm.compliance.ComplianceSubject;
import com.vmware.vim.binding.pbm.ResourceAssociation;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;

public interface PolicyManager {

   /**
    * @param containerUuid the storage container holding the subjects
    * @return one result per subject
    */
   ComplianceResult[] queryComplianceResult(String containerUuid, ComplianceSubject[] subjects,
         CapabilityBasedProfile profile) throws PBMFault;

   /**
    * @return the content of the profile as the storage provider takes it
    */
   String fetchContent(CapabilityBasedProfile profile) throws PBMFault;

   /**
    * @return the profiles associated with each capability metadata uid
    */
   ResourceAssociation[] queryCapabilityProfileForResource(String[] capabilityMetadataUids)
         throws PBMFault;
}
