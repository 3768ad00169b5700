/*
 * Forwards compliance, content and capability-profile queries to the local SMS policy manager. The
 * manager is fetched once, in the constructor, and only when the sms.config system property is set
 * to a non-empty value. Otherwise every forwarding method throws VASAServiceNotRunException.
 * Placement is not served here: findCompatibleContainer throws a PBMFault on every call.
 */
package com.vmware.sps.pbm.impl;

import com.vmware.pbm.compliance.ComplianceSubject;
import com.vmware.sps.fault.VASAServiceNotRunException;
import com.vmware.sps.pbm.StorageService;
import com.vmware.vim.binding.pbm.ResourceAssociation;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.placement.PlacementSolution;
import com.vmware.vim.binding.pbm.placement.SubjectRequirement;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.sms.policy.PolicyManager;
import com.vmware.vim.sms.util.SmsLocalService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Local implementation of the StorageService, backed by the local SMS
 * PolicyManager when SMS is configured.
 */
public class LocalSMSServiceImpl implements StorageService {
   private static Log _logger = LogFactory.getLog(LocalSMSServiceImpl.class);

   /**
    * Stays null unless SMS was configured when this instance was built. It is never set later, so
    * setting the property afterwards has no effect on an existing instance.
    */
   private PolicyManager _smsPolicyManager = null;

   public LocalSMSServiceImpl() {
      String smsConfigFile =
         System.getProperty("sms.config");
      // Only the presence of the property is checked; the file it names is not read here.
      if (smsConfigFile != null && !smsConfigFile.isEmpty()) {
         // retrieve sms PolicyManager instance
         _smsPolicyManager = SmsLocalService.getInstance().getPolicyManager();
      }
   }

   @Override
   public PlacementSolution[] findCompatibleContainer(String transactionId,
                                                      PlacementHub[] hubs,
                                                      SubjectRequirement[] requirements)
      throws PBMFault {
      // Thrown whatever the arguments, so callers must expect every placement request to fail.
      throw new PBMFault();
   }

   @Override
   public ComplianceResult[] queryComplianceResult(final String containerUuid, final ComplianceSubject[] entities,
            final CapabilityBasedProfile profile) throws PBMFault {
      // This null check is the only test of whether SMS is available, and each forwarding method
      // repeats it.
      if (_smsPolicyManager != null) {
         _logger.error("Calling query Compliance API");
         return _smsPolicyManager.queryComplianceResult(containerUuid, entities, profile);
      } else {
         _logger.error("The underlying VASA service is not running!");
         throw new VASAServiceNotRunException("The underlying VASA service is not running!");
      }
   }

   @Override
   public String fetchContent(final CapabilityBasedProfile policyProfile) throws PBMFault {
      if (_smsPolicyManager != null) {
         return _smsPolicyManager.fetchContent(policyProfile);
      } else {
         _logger.error("The underlying VASA service is not running!");
         throw new VASAServiceNotRunException("The underlying VASA service is not running!");
      }
   }

   @Override
   public ResourceAssociation[] queryCapabilityProfileForResource(final String[] capabilityMetadataUIDs) throws PBMFault {
      if (_smsPolicyManager != null) {
         return _smsPolicyManager.queryCapabilityProfileForResource(capabilityMetadataUIDs);
      } else {
         _logger.error("The underlying VASA service is not running!");
         throw new VASAServiceNotRunException("The underlying VASA service is not running!");
      }
   }
}
