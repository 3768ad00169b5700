package com.vmware.sps.pbm;

import com.vmware.pbm.compliance.ComplianceSubject;
import com.vmware.vim.binding.pbm.ResourceAssociation;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.placement.PlacementSolution;
import com.vmware.vim.binding.pbm.placement.SubjectRequirement;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;

/**
 * Contract for container-specific storage operations, covering placement, compliance, profile
 * content and resource-to-profile lookup. Each call takes a container type, so an implementation
 * can serve several kinds of container.
 */
public interface StorageService {

   /**
    * Returns placement solutions for the given hubs that satisfy the subject requirements.
    */
   public abstract PlacementSolution[] findCompatibleContainer(String containerType,
                                                               PlacementHub[] hubs,
                                                               SubjectRequirement[] requirements)
                                                                     throws PBMFault;

   /**
    * Checks each subject against one capability profile within the given container.
    */
   public abstract ComplianceResult[] queryComplianceResult(String containerUuid,
                                                            ComplianceSubject[] subjects,
                                                            CapabilityBasedProfile profile)
                                                                  throws PBMFault ;

   public abstract String fetchContent(CapabilityBasedProfile profile) throws PBMFault;

   /**
    * Query the capability profile for the topology resources
    *
    * @param topologyNames topology resource names
    * @return Resource associations that maps the topology resource name and the associates
    *         capability profile id.
    * @throws PBMFault
    */
   public abstract ResourceAssociation[] queryCapabilityProfileForResource(String[] topologyNames)
         throws PBMFault;

}
