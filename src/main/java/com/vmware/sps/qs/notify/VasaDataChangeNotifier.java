package com.vmware.sps.qs.notify;

import com.vmware.sps.InventoryService;
import com.vmware.sps.datastore.StorageCapabilityService;
import com.vmware.sps.fault.FeedAcquisitionException;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.pbm.PBMMetadataFactory;
import com.vmware.sps.pbm.PBMProfileFactory;
import com.vmware.vim.query.client.exception.ValidationException;
import com.vmware.vim.query.core.provider.pull.PullAtomFeed;
import com.vmware.vim.query.core.provider.pull.PullAtomFeedEntry;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The information notifies whether the system capability associated with VASA
 * provider are in their initial status. When the vasa provider is initial, the
 * all system capability object need to be updated.
 */
public class VasaDataChangeNotifier implements QsInfoNotifier{
   /**
    * Polls the feed of a single VASA provider and rebuilds that provider's system capabilities
    * when relevant objects change.
    */
   private static Log _logger = LogFactory.getLog(VasaDataChangeNotifier.class);
   /**
    * Generation 0 means no feed has been read yet, or the previous generation was rejected; either
    * way a full reinitialization is forced.
    */
   private long _generation;

   private String _providerUuid;

   private StorageCapabilityService _storageCapabilityService;

   private PBMMetadataFactory _pbmMetadataFactory;

   private PBMProfileFactory _pbmProfileFactory;

   /**
    * Stays true across polls while the provider is syncing, so the reinitialization is deferred
    * until a poll sees the sync finished.
    */
   private boolean _isNeedReInitialized;

   private InventoryService _inventoryService;
   private static final String CAP_ASSOCIATE_FOR_LUN =
      "AssociatedCapabilityForLUN";
   private static final String CAP_ASSOCIATE_FOR_FILESYSTEM =
      "AssociatedCapabilityForFileSystem";
   private static final String STORAGE_CAPABILITY = "StorageCapability";
   private static final String UNKNOWN_LAST_SYNC_TIME =
      "unknown";

   public VasaDataChangeNotifier(String providerUuid,
                                 StorageCapabilityService storageCapabilityService,
                                 InventoryService inventoryService,
                                 PBMMetadataFactory pbmMetadataFactory,
                                 PBMProfileFactory pbmProfileFactory) {
      _generation = 0;
      _isNeedReInitialized = false;
      _providerUuid = providerUuid;
      _storageCapabilityService = storageCapabilityService;
      _inventoryService = inventoryService;
      _pbmMetadataFactory = pbmMetadataFactory;
      _pbmProfileFactory = pbmProfileFactory;
   }

   private void commitGeneration(long generation) {
      _generation = generation;
   }

   protected long getGeneration() {
      return _generation;
   }

   @Override
   public void update() throws QsQueryException {
      try {
         if (_logger.isDebugEnabled()) {
            _logger.debug(
               "Try to get info change notification for VASA provider: "
               + _providerUuid);
         }
         PullAtomFeed feed = null;
         try {
            // Set before fetching so that a restart from generation 0 reinitializes even when the
            // feed itself holds no capability changes.
            if (getGeneration() == 0) {
               _isNeedReInitialized = true;
            }
            feed = _inventoryService.getFeed(getGeneration(), _providerUuid);
            // The generation advances before the entries are handled, so a failure later in this
            // poll does not replay these entries.
            commitGeneration(feed.getGeneration());
         } catch (FeedAcquisitionException e) {
            if (e.getCause() instanceof ValidationException) {
               // We need to update context _generation with 0, since
               // FeedAcquisitionException indicates we need to use
               // _generation=0 to query again.
               commitGeneration(0);
               // Nothing else is done on this poll; the next poll fetches again from generation 0.
               return;
            }
            throw e;
         }

         /*
          * If provider is offline, no system capability objects should be
          * returned.
          */

         if (isProviderOffline()) {
            // An offline provider has its system capabilities removed, and the generation has
            // already advanced.
            removeSystemCapabilityForProvider();
            return;
         }

         if (!_isNeedReInitialized) {
            // Reinitialization is needed only if this feed holds capability-related entries; a
            // pending flag is not cleared by this check.
            _isNeedReInitialized = isNeedReinitialized(feed);

            // The flag is cleared before the reinitialization, so a failure inside it is not
            // retried on later polls unless new changes arrive.
            if (_isNeedReInitialized && !isProviderSync()) {
               if (_logger.isDebugEnabled()) {
                  _logger.debug(
                     "Reinitializaiton is needed and sync isn't in progress, "
                     + "so refresh SPS cache for VASA provider: "
                     + _providerUuid);
               }

               _isNeedReInitialized = false;
               reInitializeSystemCapabilities();
            }
         } else {
            if (!isProviderSync()) {
               if (_logger.isDebugEnabled()) {
                  _logger.debug(
                     "Reinitializaiton is needed and sync isn't in progress, "
                     + "so refresh SPS cache for VASA provider: "
                     + _providerUuid);
               }
               _isNeedReInitialized = false;
               reInitializeSystemCapabilities();
            }
         }
      } catch (Exception e) {
         throw new QsQueryException(
            "Disposing VASA provider change error: ", e);
      }
   }

   /**
    * check if vasa provider is sync
    *
    * @return true if vasa provider is sync
    *         false if not.
    * @throws QsQueryException
    *        exceptions occurs in querying for information
    */
   private boolean isProviderSync() throws QsQueryException {
      String[] lastSyncTimes =
         _inventoryService.getVasaProviderLastSyncTime(_providerUuid);

      // A missing or null sync time counts as not syncing, so the reinitialization goes ahead.
      if (lastSyncTimes == null || lastSyncTimes.length == 0
          || lastSyncTimes[0] == null) {
         return false;
      }
      // A last sync time of "null" indicates sync is in progress.
      return lastSyncTimes[0].equals("null");
   }

   /**
    * Returns at the first matching entry; entries are read by type at index 2 of the id.
    */
   private boolean isNeedReinitialized(PullAtomFeed feed) {
      // Check there is change in AssociatedCapabilityForLUN,
      // AssociatedCapabilityForFileSystem or StorageCapability object.

      // That means if there are addition or removal for these object or
      // the properties changing for these object, we need to re-initialize
      // all system capability object.

      Iterator<PullAtomFeedEntry> entries = feed.getFeedEntries();
      while (entries.hasNext()) {
         PullAtomFeedEntry feedEntry = entries.next();
         String[] splittedId =
            feedEntry.getObjectId().toString().split(
               AtomFeedEntryNotifier.ID_SEPARATOR);
         if (CAP_ASSOCIATE_FOR_LUN.equals(splittedId[2])
             || CAP_ASSOCIATE_FOR_FILESYSTEM.equals(splittedId[2])
             || STORAGE_CAPABILITY.equals(splittedId[2])) {
            return true;
         }
      }
      return false;
   }

   private void reInitializeSystemCapabilities() throws Exception {
      Set<String> tobeReInitialized = new HashSet<String>();
      tobeReInitialized.add(_providerUuid);
      if (_logger.isDebugEnabled()) {
         _logger.debug(
               "There is some change in AssociatedCapabilityForLUN, "
                     + "AssociatedCapabilityForFileSystem or StorageCapability"
                     + " object, need to re-initialize all system capability "
                     + "objects for provider " + _providerUuid);
      }
      // Capabilities are rebuilt before PBM data is registered; a missing version skips only the
      // registration.
      _storageCapabilityService.reInitializeSysCapabilityForProvider(tobeReInitialized);
      // Register profile and metadata.
      String vasaProviderVersion = _inventoryService.getVasaProviderVersion(_providerUuid);
      if (vasaProviderVersion == null) {
         _logger.error("can not find vasa version for provider : " + _providerUuid);
         return;
      }
      _pbmMetadataFactory.registerMetadata(_providerUuid, vasaProviderVersion);
      // Passes true here, whereas the provider info notifier passes false for newly seen
      // providers.
      _pbmProfileFactory.addProvider(_providerUuid, vasaProviderVersion, true);
   }

   private void removeSystemCapabilityForProvider() throws Exception {
      Set<String> tobeRemoved = new HashSet<String>();
      tobeRemoved.add(_providerUuid);

      if (_logger.isDebugEnabled()) {
               _logger.debug(
              "Remove all system capability objects for provider "
                    + _providerUuid);
      }

      _storageCapabilityService.removeSystemCapabilityForProvider(tobeRemoved);
   }

   /**
    * Get whether provider is offline, provider offline is indicated by
    * return "unknown" for the lastSyncTime of Provider.
    *
    * @return true if provider is offline,
    *         false if provider is online
    * @throws QsQueryException if query information has error
    */
   private boolean isProviderOffline() throws QsQueryException {
      String[] lastSyncTimes =
         _inventoryService.getVasaProviderLastSyncTime(_providerUuid);

      // Only exactly one sync time equal to "unknown" means offline; a null, empty or multi-valued
      // result counts as online.
      if (lastSyncTimes == null || lastSyncTimes.length != 1
          || lastSyncTimes[0] == null) {
         return false;
      }

      return lastSyncTimes[0].equals(UNKNOWN_LAST_SYNC_TIME);
   }
}
