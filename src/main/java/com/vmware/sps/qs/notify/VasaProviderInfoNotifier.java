package com.vmware.sps.qs.notify;

import com.vmware.sps.InventoryService;
import com.vmware.sps.datastore.StorageCapabilityService;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.pbm.PBMMetadataFactory;
import com.vmware.sps.pbm.PBMProfileFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * VasaProviderInfoNotifier notifies the changes of VASA provider in VC.
 * The notifier will obtain the VASA provider registered in QS and check with
 * inventory service of VC.
 * Removal of VASA provider from QS will triggers the remove of system
 * capability associated with it, and addition of VASA provider
 * to QS will invoke the addition of system capability for this new
 * provider.
 */
public class VasaProviderInfoNotifier implements QsInfoNotifier {
   /**
    * Tracks the set of VASA providers, keeping one VasaDataChangeNotifier and its PBM registration
    * for each cached provider.
    */
   private static Log _logger =
      LogFactory.getLog(VasaProviderInfoNotifier.class);
   /**
    * Cached VASA provider for checking change in providers.
    */
   private Set<String> _cachedVasaProvider;

   private InventoryService _inventoryService;

   private StorageCapabilityService _storageCapabilityService;

   private PBMMetadataFactory _pbmMetadataFactory;

   private PBMProfileFactory _pbmProfileFactory;

   /**
    * Keys always match _cachedVasaProvider, except for 1.0 providers, which stay cached with no
    * notifier.
    */
   private Map<String, VasaDataChangeNotifier> _vasaProviderToNotifier;

   public VasaProviderInfoNotifier(InventoryService inventoryService,
                                   StorageCapabilityService capabilityService,
                                   PBMMetadataFactory pbmMetadataFactory,
                                   PBMProfileFactory pbmProfileFactory)
      throws QsQueryException {
      _inventoryService = inventoryService;
      _storageCapabilityService = capabilityService;
      _vasaProviderToNotifier =
         new HashMap<String, VasaDataChangeNotifier>();
      _pbmMetadataFactory = pbmMetadataFactory;
      _pbmProfileFactory = pbmProfileFactory;
      // Failures in initialization are logged, not thrown; the cache then starts empty, so the
      // first update takes every provider as added.
      initVasaProvider();
   }

   /**
    * Register the metadata and profile information for the Vasa provider.
    *
    * @param vasaProviderId the Id for the Vasa provider.
    * @throws QsQueryException throws when get Vaps provider has error.
    */
   private void registerPBMData(String vasaProviderId)
      throws QsQueryException {
      String vasaProviderVersion =
         _inventoryService.getVasaProviderVersion(vasaProviderId);
      // A missing version skips PBM registration and drops the provider from the cache, so the
      // next update takes it as added again and retries.
      if (vasaProviderVersion == null) {
         _logger.error(
            "can not find vasa version for provider : " + vasaProviderId);
         _cachedVasaProvider.remove(vasaProviderId);
         _vasaProviderToNotifier.remove(vasaProviderId);
         return;
      }
      _pbmMetadataFactory.registerMetadata(
         vasaProviderId, vasaProviderVersion);
      _pbmProfileFactory.addProvider(
         vasaProviderId, vasaProviderVersion, false);
   }

   /**
    * Unregister the metadata and profile information.
    *
    * @param vasaProviderId the Id to unregister metadata and profile
    *                       information from.
    */
   private void unregisterPBMData(String vasaProviderId) {
      _pbmMetadataFactory.unregisterMetadata(vasaProviderId);
      _pbmProfileFactory.removeProvider(vasaProviderId);
   }

   /**
    * get vasaProvider from SPS cache and update PBM
    *
    * @throws QsQueryException thrown when query has exceptions
    */
   private void initVasaProvider() throws QsQueryException {
      try {
         // The service's set is used directly as the cache, and entries are later added to and
         // removed from it here.
         _cachedVasaProvider = _storageCapabilityService.getVasaProvider();
         for (String vasaProvider : new HashSet<String>(_cachedVasaProvider)) {
            _vasaProviderToNotifier.put(vasaProvider,
               new VasaDataChangeNotifier(vasaProvider,
                  _storageCapabilityService, _inventoryService,
                  _pbmMetadataFactory, _pbmProfileFactory));
            registerPBMData(vasaProvider);
         }
      } catch (Exception e) {
         _logger.error("Getting VASA provider info error: ", e);
         _cachedVasaProvider = new HashSet<String>();
         _vasaProviderToNotifier.clear();
      }
   }

   @Override
   public void update() throws QsQueryException {
      try {
         if (_logger.isDebugEnabled()) {
            _logger.debug("poll changes for VASA provider");
         }
         // Update system capabilities by VASA provider change.
         Set<String> updatedVasaProvider =
            _storageCapabilityService.getVasaProvider();
         updateForVasaProviderChange(updatedVasaProvider);
         // Per-provider polling runs after additions and removals, so a provider seen for the
         // first time is polled in the same update.
         for (VasaDataChangeNotifier notifier :
            _vasaProviderToNotifier.values()) {
            notifier.update();
         }
      } catch (Exception e) {
         throw new QsQueryException(
            "Disposing VASA provider info change error: ", e);
      }
   }

   private void updateForVasaProviderChange(Set<String> updatedVasaProvider)
      throws Exception { //NOPMD
      // Remove the provider from cached provider set and add to removed set.
      Set<String> removedProvider = getRemovedVasaProvider(updatedVasaProvider);
      // Capabilities of all removed providers are dropped in one call before their notifiers and
      // PBM data are cleared.
      _storageCapabilityService.removeSystemCapabilityForProvider(
         removedProvider);
      for (String toBeRemoved : removedProvider) {
         _vasaProviderToNotifier.remove(toBeRemoved);
         unregisterPBMData(toBeRemoved);
         _inventoryService.removeVasaProviderNamespace(toBeRemoved);
      }
      // Add the provider to cached provider set and add to added set.
      Set<String> addedProvider = getAddedVasaProvider(updatedVasaProvider);
      for (String added : addedProvider) {
         _vasaProviderToNotifier.put(added,
            new VasaDataChangeNotifier(added, _storageCapabilityService, _inventoryService,
               _pbmMetadataFactory, _pbmProfileFactory));
         registerPBMData(added);
      }

      // Only the providers returned here are checked; a provider at version "1.0" loses its
      // notifier but stays cached, so its removal is still seen and unregisters its PBM data.
      Set<String> vasaV1Provider = _storageCapabilityService.createSystemLabelCapability(addedProvider);
      for (String provider : vasaV1Provider) {
         String vasaProviderVersion = _inventoryService.getVasaProviderVersion(provider);
         if (vasaProviderVersion!=null&&vasaProviderVersion.equals(InventoryService.VASA_VERSION_1_0)){
            _vasaProviderToNotifier.remove(provider);
         }
      }
   }

   private Set<String> getRemovedVasaProvider(Set<String> allVasaProvider) {
      Set<String> removedVasaProvider = new HashSet<String>();
      Iterator<String> cachedProvider = _cachedVasaProvider.iterator();
      // Remove from cachedProvider if not in serviceProvider
      while (cachedProvider.hasNext()) {
         String cachedVasaProviderUuid = cachedProvider.next();
         if (!allVasaProvider.contains(cachedVasaProviderUuid)) {
            _logger.info("provider " + cachedVasaProviderUuid
                         + " has been removed from QS");
            removedVasaProvider.add(cachedVasaProviderUuid);
            // Removes through the iterator so the cache can be changed safely while it is being
            // walked.
            cachedProvider.remove();
         }
      }
      return removedVasaProvider;
   }

   private Set<String> getAddedVasaProvider(Set<String> updatedVasaProvider) {
      Set<String> addedVasaProvider = new HashSet<String>();
      Iterator<String> providerIt = updatedVasaProvider.iterator();
      while (providerIt.hasNext()) {
         String provider = providerIt.next();
         if (!_cachedVasaProvider.contains(provider)) {
            // Identified the added provider.
            _logger.info("provider " + provider
                         + " has been registered into QS");
            _cachedVasaProvider.add(provider);
            addedVasaProvider.add(provider);
         }
      }
      return addedVasaProvider;
   }
}
