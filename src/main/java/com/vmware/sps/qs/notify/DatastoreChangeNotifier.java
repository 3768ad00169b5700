/*
 * Keeps the datastore links of storage capability objects in step with datastore changes reported
 * by the feed. A caller first passes an entry to setAtomFeedEntry and then calls update. For a
 * Datastore entry of type DELETE, the datastore is dissociated from every custom and system
 * capability object found on the adapter server. For type CREATE, the capability service is asked
 * to initialize system capabilities again. reset, used after a restart, walks the same capability
 * objects and drops each linked datastore that the inventory no longer reports, while other object
 * types and change types are ignored.
 */
package com.vmware.sps.qs.notify;

import com.vmware.sps.InventoryService;
import com.vmware.sps.datastore.StorageCapabilityInfo;
import com.vmware.sps.datastore.StorageCapabilityServiceImpl;
import com.vmware.sps.datastore.StorageLabelCapabilityImpl;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.query.core.provider.AtomFeedEntry;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatastoreChangeNotifier implements AtomFeedEntryNotifier {
   private static Log _logger =
      LogFactory.getLog(DatastoreChangeNotifier.class);
   private AdapterServer _adapterServer;
   private InventoryService _inventoryService;
   /**
    * Used only for CREATE entries, to rebuild system capabilities.
    */
   private StorageCapabilityServiceImpl _storageCapabilityService;
   // The feed which has datastore change to be processed.
   private AtomFeedEntry _entry;

   public DatastoreChangeNotifier(AdapterServer adapterServer,
                                  InventoryService inventoryService,
                                  StorageCapabilityServiceImpl storageCapabilityService) {
      _adapterServer = adapterServer;
      _inventoryService = inventoryService;
      _storageCapabilityService = storageCapabilityService;
   }

   @Override
   public void setAtomFeedEntry(AtomFeedEntry feedEntry) {
      // The entry is not cleared after update, so a later update with no new entry processes the
      // same entry again.
      _entry = feedEntry;
   }

   @Override
   public void update() throws QsQueryException {
      // Until an entry has been set, update does nothing.
      if (_entry != null) {
         updateForDsChange(_entry);
      }
   }

   private void updateForDsChange(AtomFeedEntry entry) throws QsQueryException {
      // Splitting on ":" puts the object type at index 2 and the object value at index 3. For
      // example, urn:vmomi:Datastore:ds-1:X gives type Datastore and value ds-1.
      String[] objectUri = entry.getObjectId().toString().split(ID_SEPARATOR);
      // Only datastore changes are processed; other info changes are ignored.
      if ("Datastore".equals(objectUri[2])) {
         if (entry.getChangeType() == AtomFeedEntry.ChangeType.DELETE) {
            // datastore removed from VC
            ManagedObjectReference ref = new ManagedObjectReference();
            // The reference is rebuilt from the id's value and type so that it can be matched
            // against the datastores held by each capability object.
            ref.setValue(objectUri[3]);
            ref.setType(objectUri[2]);
            disassociateDatastore(ref);
            _logger.info(
               "Successfully update SPS related info for removing datastore "
               + objectUri[3]);
         } else if (entry.getChangeType() == AtomFeedEntry.ChangeType.CREATE) {
            // Failures are logged and not rethrown, so a failed add does not propagate out of
            // update.
            try {
               _storageCapabilityService.initializeSystemCapability();
               _logger.info(
                  "Successfully update SPS related info for added datastore "
                  + objectUri[3]);
            } catch (Exception e) {
               _logger.error(
                  "Failed to update information for added datastore:"
                  + objectUri[3], e);
            }
         }
      }
   }

   /**
    * Remove datastore to association between datastore and all capability
    *
    * @param dsMoRef
    *        the datastore
    */
   private void disassociateDatastore(ManagedObjectReference dsMoRef) throws
                                                                      QsQueryException {
      if (_logger.isDebugEnabled()) {
         _logger.debug(
            "start to disassociate custom capability with datastore: "
            + dsMoRef);
      }
      // Custom capabilities are handled first, then system ones. Each id is looked up on the
      // adapter server, and an id with no registered object is skipped.
      for (StorageCapabilityInfo capInfo :
         _inventoryService.queryCustomCapability()) {
         StorageLabelCapabilityImpl customCap =
            (StorageLabelCapabilityImpl) _adapterServer.lookupManagedObject(
               capInfo.getMoId());
         if (customCap != null) {
            // The single removed datastore is passed as a one-element array, once per capability
            // object.
            customCap.dissociateDatastoreInt(new ManagedObjectReference[]{dsMoRef});
         }
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug(
            "start to disassociate system capability with datastore: "
            + dsMoRef);
      }
      for (StorageCapabilityInfo capInfo :
         _inventoryService.querySystemCapability()) {
         StorageLabelCapabilityImpl systemCap =
            (StorageLabelCapabilityImpl) _adapterServer.lookupManagedObject(
               capInfo.getMoId());
         if (systemCap != null) {
            systemCap.dissociateDatastoreInt(new ManagedObjectReference[]{dsMoRef});
         }
      }
   }

   @Override
   public void reset() throws QsQueryException {
      if (_logger.isDebugEnabled()) {
         _logger.debug(
            "Reset the association between capaiblity object and datastore: ");
      }
      // For custom capability objects.
      StorageCapabilityInfo[] customCaps =
         _inventoryService.queryCustomCapability();
      // A null result from the inventory query skips that capability group, and the other group is
      // still processed.
      if (customCaps != null) {
         removeInvalidDatastore(customCaps);
      }

      // For System capability objects.
      StorageCapabilityInfo[] systemCaps =
         _inventoryService.querySystemCapability();
      if (systemCaps != null) {
         // Remove datastore in system capability
         removeInvalidDatastore(systemCaps);
      }
   }

   /**
    * Reset datastores associated with capability.
    *
    * @param capabilities
    *        the capability to be validated.
    */
   private void removeInvalidDatastore(StorageCapabilityInfo[] capabilities) {
      // Processes each capability whether it is custom or system.
      for (StorageCapabilityInfo capability : capabilities) {
         StorageLabelCapabilityImpl capabilityObject =
            (StorageLabelCapabilityImpl) _adapterServer.lookupManagedObject(
               capability.getMoId());
         if (capabilityObject != null) {
            Future<ManagedObjectReference[]> getDsFuture =
               new BlockingFuture<ManagedObjectReference[]>();
            capabilityObject.getDatastore(getDsFuture);
            ManagedObjectReference[] dsMoRefs = null;
            try {
               // Blocks until getDatastore completes. A failure leaves dsMoRefs null, so this
               // capability is left unchanged.
               dsMoRefs = getDsFuture.get();
            } catch (Exception e) {
               // Ignored; the capability is skipped when no datastores are returned.
            }
            if (dsMoRefs != null) {
               Set<ManagedObjectReference> removedDs =
                  new HashSet<ManagedObjectReference>();
               for (ManagedObjectReference dsMoRef : dsMoRefs) {
                  // Keep only datastores no longer present in inventory
                  if (!_inventoryService.isDatastorePresent(dsMoRef)) {
                     removedDs.add(dsMoRef);
                  }
               }
               // This is called even when every datastore is still present, passing a zero-length
               // array. The set also drops duplicate references before the array is built.
               capabilityObject.dissociateDatastoreInt(removedDs.toArray(
                  new ManagedObjectReference[removedDs.size()]));
            }
         }
      }
   }
}
