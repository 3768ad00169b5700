/*
 * Stand-in for the outside storage monitoring container's PolicyManagerImpl. Its answers come from
 * the storage-provider documents the query service holds.
 */
package com.vmware.vim.sms.policy;

import com.vmware.pbm.compliance.ComplianceSubject;
import com.vmware.vim.binding.pbm.ResourceAssociation;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;

/**
 * Query-service seam: every method needs the storage-provider documents of the query service and
 * fails until that part is written.
 */
public class PolicyManagerImpl implements PolicyManager {

   public PolicyManagerImpl() {
   }

   @Override
   public ComplianceResult[] queryComplianceResult(String containerUuid,
         ComplianceSubject[] subjects, CapabilityBasedProfile profile) throws PBMFault {
      throw new UnsupportedOperationException("needs the query service");
   }

   @Override
   public String fetchContent(CapabilityBasedProfile profile) throws PBMFault {
      throw new UnsupportedOperationException("needs the query service");
   }

   @Override
   public ResourceAssociation[] queryCapabilityProfileForResource(String[] capabilityMetadataUids)
         throws PBMFault {
      throw new UnsupportedOperationException("needs the query service");
   }
}
