/*
 * Registers four injected providers with an injected PBM service: profile, compliance, placement
 * hub finder and association. Every dependency is set through a setter and must be in place before
 * spsInit or the public register methods run, since each one reads its provider's managed object
 * reference first. Each step builds an info record from an id, the summary "local", a description,
 * type-specific metadata and that reference, then hands the record and the provider to
 * PBMService.registerProvider.
 */
package com.vmware.sps.pbm;

import com.vmware.sps.util.CommonVpxType;
import com.vmware.vim.binding.pbm.association.AssociationMetadata;
import com.vmware.vim.binding.pbm.association.provider.AssociationProvider;
import com.vmware.vim.binding.pbm.association.provider.AssociationProviderInfo;
import com.vmware.vim.binding.pbm.compliance.provider.ComplianceProvider;
import com.vmware.vim.binding.pbm.compliance.provider.ComplianceProviderInfo;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.PlacementHubFinder;
import com.vmware.vim.binding.pbm.profile.ProfileType;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProvider;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The PBMProviderFactory registers the profile, compliance, placement and
 * association providers with the PBM service.
 *
 */
public class PBMProviderFactory {
   private static Log _logger = LogFactory.getLog(PBMProviderFactory.class);

   /**
    * Receives every registration; a null service makes each register step fail after its info
    * record is built.
    */
   private PBMService _pbmService;
   private ProfileProvider _profileProvider;
   private PlacementHubFinder _placementHubFinder = null;
   private ComplianceProvider _complianceProvider = null;
   private AssociationProvider _associationProvider = null;

   public PBMProviderFactory() {
   }

   public void setPbmService(
                             PBMService pbmService) {
      _pbmService = pbmService;
   }

   public void setPlacementHubFinder(PlacementHubFinder aPlacementHubFinder) {
      _placementHubFinder = aPlacementHubFinder;
   }

   public void setProfileProvider(ProfileProvider profileProvider) {
      _profileProvider = profileProvider;
   }

   public void setComplianceProvider(ComplianceProvider complianceProvider) {
      _complianceProvider = complianceProvider;
   }

   public void setAssociationProvider(AssociationProvider associationProvider) {
      _associationProvider = associationProvider;
   }

   /**
    * Runs in a fixed order: profile, compliance, placement, association. A PBMFault from any step
    * propagates at once, so the providers after it are not registered.
    */
   public void spsInit() throws PBMFault {
      registerProfileProvider();
      registerComplianceProvider();
      registerPlacementFinder();
      registerAssociationProvider();
   }

   private void registerProfileProvider() throws PBMFault {
      // The reference goes into the info record so the service can address the provider object.
      ManagedObjectReference provider = _profileProvider._getRef();
      // Advertises only the CapabilityBased profile type, the same type the compliance provider is
      // bound to below.
      ProfileProviderInfo pinfo =
            new ProfileProviderInfo(
                  _profileProvider.getClass().getName(),
                  "local", /* summary */
                  "SPBM Profile Provider",/* description */
                  new ProfileType[] { new ProfileType("CapabilityBased") },
                  provider);
      _pbmService.registerProvider(pinfo, _profileProvider);
      _logger.info("Successfully registered profile provider to PBM.");
   }

   private void registerComplianceProvider() throws PBMFault {
      ManagedObjectReference provider = _complianceProvider._getRef();
      // Ties compliance checking to CapabilityBased profiles associated with ServerObjectRef
      // entities.
      AssociationMetadata associationMetadata = new AssociationMetadata();
      associationMetadata.setAssociableEntityType("ServerObjectRef");
      associationMetadata.setAssociableProfileType("CapabilityBased");
      // The id here is a fixed class-name string, not the runtime class of the injected provider
      // as in the other three records.
      ComplianceProviderInfo cpinfo =
            new ComplianceProviderInfo("com.vmware.sps.compliance.ComplianceProviderImpl",
                  "local", /* summary */
                  "SPBM Compliance Provider for Entity", /* description */
                  associationMetadata,
                  provider);

      _pbmService.registerProvider(cpinfo, _complianceProvider);

   }

   /**
    * Public, so it can also run on its own once the finder and the service are set.
    */
   public void registerPlacementFinder() throws PBMFault {
      ManagedObjectReference ref = _placementHubFinder._getRef();

      // Declares that this finder serves the Storage capability and returns datastore hubs.
      PlacementHubFinder.Info finderInfo =
            new PlacementHubFinder.Info(_placementHubFinder.getClass().getName(), //id
                  "local", // summary
                  "SPBM Placement Hub Finder", //description
                  "Storage", //capabilityName
                  CommonVpxType.DATASTORE_TYPE, //hubType
                  ref);

      _pbmService.registerProvider(finderInfo, _placementHubFinder);
      _logger.info("Successfully registered placement finder to PBM.");
   }

   /**
    * Public like registerPlacementFinder; needs the association provider and the service set
    * first.
    */
   public void registerAssociationProvider() throws PBMFault {
      ManagedObjectReference provider = _associationProvider._getRef();
      AssociationProviderInfo associationProviderInfo =
            new AssociationProviderInfo(_associationProvider.getClass().getName(),
                  "local", /* summary */
                  "SPBM Association Provider",/* description */
                  provider);
      _pbmService.registerProvider(associationProviderInfo, _associationProvider);
      _logger.info("Successfully registered association provider to PBM.");
   }

}
