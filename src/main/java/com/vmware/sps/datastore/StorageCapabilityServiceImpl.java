/*
 * Keeps storage label capabilities available as managed objects on the adapter server and stores
 * them through the inventory service. Custom capabilities are created by clients, and system
 * capabilities are rebuilt from provider entry strings. spsInit must run first: it builds and
 * registers the service's own reference and creates the validators that the create and query
 * methods use; initializeService then restores custom capabilities and rebuilds system ones. Two
 * structures are shared: _allCapability lists the references this class reports, and
 * _systemCapability maps a namespace-plus-uniqueId key to one system capability object that
 * several providers can share. Client calls answer through Future callbacks, and pod methods
 * derive one label per pod by comparing the labels of its datastores.
 */
package com.vmware.sps.datastore;

import com.vmware.sps.InventoryService;
import com.vmware.sps.compliance.CapabilityLabelValidator;
import com.vmware.sps.compliance.DatastoreValidator;
import com.vmware.sps.compliance.StoragePodValidator;
import com.vmware.sps.compliance.Validator;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.qs.SpsQsProvider;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.binding.impl.sps.datastore.StorageLabelCapability_Impl;
import com.vmware.vim.binding.sps.datastore.CustomLabelCapability;
import com.vmware.vim.binding.sps.datastore.StorageLabelCapability;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

public class StorageCapabilityServiceImpl implements
      StorageCapabilityService {
   /**
    * Field markers used to split a system capability entry string; every marker after LABEL=
    * begins with a space, so that space is cut off the end of the preceding field's value.
    */
   private static final String LABEL_STR = "LABEL=";
   private static final String DESCRIPTION_STR = " DESCRIPTION=";
   private static final String QSID_STR = " QSID=";
   private static final String UNIQUEID_STR = " UNIQUEID=";

   private AdapterServer _adapterServer; // From spring
   /**
    * References returned by getCapability and queryCapability; create methods append to it and
    * removeCapability drops entries, while objects registered only through registerCapability
    * never appear here.
    */
   private List<ManagedObjectReference> _allCapability = new ArrayList<ManagedObjectReference>();
   /**
    * Keyed by namespace id + ":" + uniqueId, e.g. namespace "ns" and uniqueId "array.1" give
    * "ns:array.1"; one object per key lets several providers report the same entry without
    * creating duplicates.
    */
   private Map<String, SystemLabelCapabilityImpl> _systemCapability =
         new HashMap<String, SystemLabelCapabilityImpl>();
   /**
    * Stays null until spsInit runs, and _getRef returns this field unchanged.
    */
   private ManagedObjectReference _moRef; // of the singleton service
   private static final Log _logger = LogFactory
         .getLog(StorageCapabilityServiceImpl.class);
   private Validator _podValidator;
   private Validator _labelValidator;
   /**
    * Typed for arrays, so queryDatastoreCapabilityInt wraps its single datastore in a one-element
    * array before validating.
    */
   private Validator<ManagedObjectReference[]> _datastoreValidator;
   private InventoryService _inventoryService;


   @Required
   public void setAdapterServer(AdapterServer adapterServer) {
      _adapterServer = adapterServer;
   }

   @Required
   public void setInventoryService(InventoryService inventoryService) {
      _inventoryService = inventoryService;
   }

   /**
    * Fills in both the type (the WSDL name of this object's runtime type) and the fixed value
    * before calling registerManagedObject, so _getRef already returns a complete reference once
    * the object is registered.
    */
   public void spsInit() throws Exception {
      // Create a service managed object for the factory
      _moRef = new ManagedObjectReference();
      _moRef.setType(VmodlTypeMap.Factory.getTypeMap()
            .getDynamicVmodlType(this).getWsdlName());
      _moRef.setValue("StorageCapabilityService");
      _adapterServer.registerManagedObject(this);
      
      // Every validator is built from _inventoryService, so setInventoryService must run before
      // spsInit; until spsInit runs, the validator fields are null.
      _podValidator = new StoragePodValidator(_inventoryService);
      _labelValidator = new CapabilityLabelValidator(_inventoryService);
      _datastoreValidator = new DatastoreValidator(_inventoryService);
   }

   public void destroy() {
   }

   /**
    * initializeCustomCapability logs and swallows its own exceptions, so the system capability
    * rebuild still runs after a restore failure; exceptions from the system rebuild propagate to
    * the caller.
    */
   public void initializeService() throws Exception {
      // Restore the custom capabilities stored in xDB and register them to the adapter.
      initializeCustomCapability();

      // Recreate the system capabilities from the known VASA providers.
      initializeSystemCapability();
   }

   /**
    * Turns each stored custom record into a new object, links it to its datastore, registers it
    * and lists it in _allCapability. The catch covers the whole loop, so one failing record stops
    * the restore: earlier records stay registered, and later ones are skipped.
    */
   public void initializeCustomCapability() throws Exception
   {
      try {

         StorageCapabilityInfo[] capabilities =
               _inventoryService.queryCustomCapability();

         for (StorageCapabilityInfo capInfo : capabilities) {
            // create object for custom capability (NOT System capability)
            CustomLabelCapabilityImpl customCap =
                  new CustomLabelCapabilityImpl(this, _inventoryService, capInfo);

            // Links the object to its datastore before registering it, so the object has its
            // datastore as soon as it can be looked up.
            customCap.associateDatastore(capInfo.getDatastore());

            _adapterServer.registerManagedObject(customCap);
            _allCapability.add(customCap._getRef());

         }
      } catch (Exception e) {
         _logger.error("initializeCustomCapability failed with exception: ", e);
      }
   }

   /**
    * The set of providers without capability entries returned by createSystemLabelCapability is
    * ignored here; deletion runs first, so only records written by this rebuild remain stored.
    */
   public void initializeSystemCapability() throws Exception
   {
      // remove entries from previous generation.
      deleteSystemCapability();

      // Following createSystemLabelCapability() effectively adds Sys Capability to Adapter and xDB.
      createSystemLabelCapability(getVasaProvider());
   }

   /**
    * Removes the system capability entries persisted by a previous run.
    * 
    * @throws Exception
    */
   private void deleteSystemCapability() throws Exception
   {
      // Fetch all Sys Capability query from xDB
      StorageCapabilityInfo[] records =
            _inventoryService.querySystemCapability();

      // For each stored system record, removes the stored entity by a URN built from the fixed
      // type name, the record's MoId and the server GUID; the in-memory _systemCapability and
      // _allCapability are not touched.
      for (StorageCapabilityInfo record : records) {

         // already found MoId from the query, this will delete in xDB
         if (_logger.isDebugEnabled()) {
            _logger.debug("the capability to be removed is: " + record
                  .getLabel());
         }

         // Remove entry from previous generation.
         String urn =
               String.format("urn:vmomi:DatastoreSystemLabelCapability:%s:%s",
                     record.getMoId(), SpsConfiguration.getServerGuid());

         _inventoryService.removeEntity(urn);
      }
   }

   /**
    * The validator receives the result future, so when it rejects the label this method just
    * returns without setting a value itself.
    */
   public synchronized void createCustomLabelCapability(String label,
         String description, Future<ManagedObjectReference> result)
   {
      if (_logger.isDebugEnabled()) {
         _logger.debug("BEGIN createCustomLabelCapability: label = " +
               label + ", description = " + description);
      }

      if (!_labelValidator.isValidParam(label, result)) {
         _logger.error("createCustomLabelCapability invalid label: " +
               label);
         return;
      }

      // The object id comes from a random UUID in upper case, passed through
      // CustomLabelCapabilityImpl.generateMoId; each call therefore creates a distinct capability
      // even when the label repeats.
      String moIdSuffix = UUID.randomUUID().toString();
      moIdSuffix = moIdSuffix.toUpperCase();

      CustomLabelCapabilityImpl customCap =
            new CustomLabelCapabilityImpl(this, _inventoryService,
                  new StorageCapabilityInfo(label, description,
                        CustomLabelCapabilityImpl.generateMoId(moIdSuffix)));

      try {
         // Registration and the list update happen before persistEntity; if persisting throws, the
         // future gets the exception, but the object stays registered and listed.
         _adapterServer.registerManagedObject(customCap);
         _allCapability.add(customCap._getRef());
         if (_logger.isInfoEnabled()) {
            _logger.info("Added CustomCapability with Label: '" + label
                  + "'");
         }
         // persist the capability information
         StorageLabelCapability_Impl.InformationImpl capInfo = customCap.getInformation();
         // URN format "urn:vmomi:<type>:<value>:<server guid>"; removeCapability builds the same
         // string from a reference to delete the stored entity.
         String urn =
               "urn:vmomi:"
                     + customCap._getRef().getType() + ":"
                     + customCap._getRef().getValue() + ":"
                     + SpsConfiguration.getServerGuid();
         _inventoryService.persistEntity(capInfo,
               "CustomLabelCapability", urn);
      } catch (Exception e1) {
         _logger.error(
               "Create CustomLabel Capability failed with exception : '",
               e1);
         result.setException(e1);
         return;
      }

      // The reference is set only after both registration and persistence succeeded.
      result.set(customCap._getRef());

      if (_logger.isDebugEnabled()) {
         _logger.debug("DONE createCustomLabelCapability: result = " +
               customCap._getRef());
      }
   }

   /**
    * With a null or empty argument, every listed capability is used and entries that are not label
    * capabilities are skipped silently. With an explicit list, each entry must be a label
    * capability, or the call fails with InvalidArgument; for example, passing this service's own
    * reference fails. A reference with no registered object fails with ManagedObjectNotFound.
    * Processing stops at the first failure, and no partial result is set.
    */
   public void queryLabelCapabilityInfo(
         ManagedObjectReference[] capability,
         Future<StorageLabelCapability.Information[]> result)
   {
      if (_logger.isDebugEnabled()) {
         _logger.debug("BEGIN queryLabelCapabilityInfo: capability = "
               + capability);
      }

      ManagedObjectReference[] mos;
      boolean mustBeCapability = false;
      if (capability == null || capability.length == 0) {
         mos = getCapabilityInt();
      } else {
         mos = capability;
         mustBeCapability = true;
      }

      List<StorageLabelCapability.Information> capInfo =
            new ArrayList<StorageLabelCapability.Information>();

      if (mos != null) {
         for (ManagedObjectReference mor : mos) {
            // Lookup uses only the reference value; the reference type is not checked.
            ManagedObject cap =
                  _adapterServer.lookupManagedObject(mor.getValue());
            if (cap == null) {
               result.setException(new ManagedObjectNotFound(mor));
               _logger.error("Can not find capability object: " + mor);
               return;
            }
            if ((cap instanceof StorageLabelCapabilityImpl)) {
               capInfo.add(((StorageLabelCapabilityImpl) cap)
                     .getInformation());
            } else if (mustBeCapability) {
               result.setException(new InvalidArgument("capability"));
               _logger.error(cap + "is not a StorageLabelCapability");
               return;
            }
         }
      }

      StorageLabelCapability.Information[] info =
            new StorageLabelCapability.Information[capInfo.size()];
      // The returned array keeps the order of the input references.
      capInfo.toArray(info);

      result.set(info);

      if (_logger.isDebugEnabled()) {
         _logger.debug("DONE queryLabelCapabilityInfo: info = " + info);
      }
   }

   // Methods related to QS

   @Override
   public Set<String> getVasaProvider() throws QsQueryException
   {
      // A HashSet drops duplicate ids, and a null array from the inventory service gives an empty
      // set.
      Set<String> vasaProviders = new HashSet<String>();

      String[] qsIds = _inventoryService.getAllVasaProvider();
      if (qsIds != null) {
         for (String id : qsIds) {
            _logger.debug("Found VASA provider: " + id);
            vasaProviders.add(id);
         }
      }

      return vasaProviders;
   }

   @Override
   public Set<String> createSystemLabelCapability(Set<String> vasaProviders)
         throws Exception
   {
      Set<String> badProvider = new HashSet<String>();
      // Providers without a namespace are logged and skipped but are not added to the returned
      // set; only providers that have a namespace but no capability entries are reported as bad.
      for (String id : vasaProviders) {

         // id :
         // "qs://~com.vmware.sps.qs:array.1$0$8bbab0072b271133a74e5ef34ed8b601f1ee8c40"
         String[] namespaceIds = _inventoryService.getVasaProviderNamespace(id);

         if (namespaceIds == null || namespaceIds.length == 0) {
            _logger.error("can not find namespace for provider : " + id);
            continue;
         }

         // When several namespaces are returned, only the last element is used.
         String nsId = namespaceIds[namespaceIds.length - 1];

         // nsId: "com.vmware.sps.qs:array"
         String[] ids = _inventoryService
               .getVasaSystemCapabilityWithProvider(nsId, id);

         if (ids == null || ids.length == 0) {
            _logger.info("there is no system capability object for provider: "
                  + id + " so remove it");

            // Collect bad VASA provider
            badProvider.add(id);
            continue;
         }

         // Delegates to the overload that parses each entry string of this provider.
         createSystemLabelCapability(nsId, ids);
      }

      return badProvider;
   }

   /*
    * Parses each system capability entry, registers the capability and persists it.
    * : Arg1 nsQsId : namespace id, like "com.vmware.sps.qs:array"
    * : Arg2 systemSideCapId, like
    * : LABEL=array.1 DESCRIPTION=array+(empty) QSID=1$0$8bbab0072b271133a74e5ef34ed8b601f1ee8c40 UNIQUEID=array.1
    */
   public synchronized void createSystemLabelCapability(String nsQsId,
         String[] systemSideCapIds) throws Exception
   {
      // Markers are found by first occurrence and must appear in the order LABEL=, DESCRIPTION=,
      // QSID=, UNIQUEID=. A missing later marker gives -1, which is below an earlier index, so the
      // order check also rejects it. Such an entry is logged and skipped. For "LABEL=a
      // DESCRIPTION=b QSID=q UNIQUEID=u" the fields are "a", "b", "q" and "u"; the uniqueId runs
      // to the end of the string, and "q" is passed through SpsQsProvider.parseQSId with argument
      // 1.
      for (String systemSideCapId : systemSideCapIds) {

         int startLabel, startDesc, startQsId, startUniqueId;
         startLabel = systemSideCapId.indexOf(LABEL_STR);
         startDesc = systemSideCapId.indexOf(DESCRIPTION_STR);
         startQsId = systemSideCapId.indexOf(QSID_STR);
         startUniqueId = systemSideCapId.indexOf(UNIQUEID_STR);

         // parsing the systemSideCapId
         if (startLabel < 0 || startDesc < startLabel
               || startQsId < startDesc || startUniqueId < startQsId) {
            _logger.error("invalid System Capability data from xDB: "
                  + systemSideCapId);
            // Bad data found, so go ahead and process next Cap ID.
            continue;
         }

         // Each value starts right after its marker and ends where the next marker's leading space
         // begins, so a label containing the text " DESCRIPTION=" would be cut at that point.
         String label =
               systemSideCapId.substring(startLabel + LABEL_STR.length(),
                     startDesc);
         String description =
               systemSideCapId.substring(startDesc
                     + DESCRIPTION_STR.length(), startQsId);
         String qsId =
               SpsQsProvider.parseQSId(
                     systemSideCapId.substring(startQsId + QSID_STR.length(),
                           startUniqueId),
                     1);

         // The uniqueId is the one as one item in xDB, systemSideCapId
         String uniqueId =
               systemSideCapId.substring(startUniqueId
                     + UNIQUEID_STR.length());

         if (_logger.isDebugEnabled()) {
            _logger.debug("the uniqueId is: " + uniqueId);
            _logger.debug("the label is: " + label);
            _logger.debug("the description is: " + description);
            _logger.debug("the vasaProviderUuid is: " + qsId);
         }

         // Entries are matched by namespace plus uniqueId, not by label. When the key is already
         // present, the existing object only gains the new provider id, and its original label and
         // description are kept.
         SystemLabelCapabilityImpl localCap = null;
         boolean needCreate = false;
         // nsQsId - like : "com.vmware.sps.qs:array"
         // uniqueId - like : "array.1"
         String key = nsQsId + ":" + uniqueId;
         /*
          * if the capability of this provider has already been in the
          * map, just add this provider to the set.
          */
         if (_systemCapability.containsKey(key)) {
            localCap = _systemCapability.get(key);
            _logger.debug("Add redundant vasaProvider " + qsId
                  + " for system capability " + localCap._getRef());
            localCap.addVasaProvider(qsId);
         } else {
            needCreate = true;
         }

         // get all datastores for this uniqueId from current config.
         ManagedObjectReference[] datastores =
               _inventoryService.queryDatastoresWithSysName(nsQsId,
                     uniqueId);

         // Datastores are queried before this branch, so both new and existing objects are
         // re-associated with the current datastores on every call. A new object starts with this
         // entry's provider id, label and description.
         if (needCreate) {
            String moIdSuffix = UUID.randomUUID().toString().toUpperCase();
            localCap =
                  new SystemLabelCapabilityImpl(this, _inventoryService, qsId,
                        new StorageCapabilityInfo(label, description,
                              SystemLabelCapabilityImpl.generateMoId(moIdSuffix)), uniqueId);

            // Registration and both in-memory structures are updated together, and only for new
            // keys; later entries with the same key reuse this object.
            _adapterServer.registerManagedObject(localCap);

            // keep this capability in memory
            _allCapability.add(localCap._getRef());
            _systemCapability.put(key, localCap);
         }
         // Capability created in memory, associate to Datastore.
         localCap.associateDatastore(datastores);

         // persist the capability information
         StorageLabelCapability_Impl.InformationImpl capInfo = localCap.getInformation();
         // The URN depends only on the object's reference, so an object shared by several
         // providers is persisted again under the same URN each time one of its entries is
         // processed.
         String urn =
               "urn:vmomi:" + localCap._getRef().getType()
                     + ":" + localCap._getRef().getValue() + ":"
                     + SpsConfiguration.getServerGuid();
         _inventoryService.persistEntity(capInfo, "SystemLabelCapability",
               urn);

         _logger.info("the capability to be added is: " + capInfo.getLabel());
      }
   }

   /**
    * Returns a copy of the list made under the object lock, so callers can iterate it while other
    * methods change _allCapability; the references inside are the same objects.
    */
   private synchronized ManagedObjectReference[] getCapabilityInt()
   {
      ManagedObjectReference[] capability =
            new ManagedObjectReference[_allCapability.size()];
      _allCapability.toArray(capability);

      return capability;
   }

   /**
    * Gives the same result as queryCapability, without the debug logging.
    */
   public void getCapability(Future<ManagedObjectReference[]> callback)
   {
      callback.set(getCapabilityInt());
   }

   public void queryCapability(Future<ManagedObjectReference[]> callback)
   {
      if (_logger.isDebugEnabled()) {
         _logger.debug("BEGIN queryCapability");
      }

      callback.set(getCapabilityInt());

      if (_logger.isDebugEnabled()) {
         _logger.debug("DONE queryCapability");
      }
   }

   /**
    * Includes both kinds of capability; the pod query calls the internal method with narrower
    * flags.
    */
   public void queryDatastoreCapability(ManagedObjectReference datastore,
         Future<ManagedObjectReference[]> result) {
      queryDatastoreCapabilityInt(datastore, true, true, result);
   }

   /**
    * Custom references come first, then system references. Stored records whose MoId has no
    * registered object, or whose object is of the other kind, are skipped. Any inventory exception
    * sets it on the future, and no partial list is returned.
    */
   private void queryDatastoreCapabilityInt(
         ManagedObjectReference datastore,
         boolean includeCustom, boolean includeSystem,
         Future<ManagedObjectReference[]> result) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("BEGIN queryDatastoreCapability: datastore = " +
               datastore);
      }

      if (!_datastoreValidator.isValidParam(
            new ManagedObjectReference[] { datastore }, result)) {
         _logger.error("queryDatastoreCapability invalid datastore: " +
               datastore);
         return;
      }

      List<ManagedObjectReference> capability =
            new ArrayList<ManagedObjectReference>();
      try {
         if (includeCustom) {
            // Associated CustomLabel Capabilities for Current DataStore from xDB.
            StorageCapabilityInfo[] customCaps =
                  _inventoryService.queryDatastoreCustomCapability(datastore);

            for (StorageCapabilityInfo storageCapabilityInfo : customCaps) {

               // uses moId to retrieve the registered object from adapterServer.
               ManagedObject obj =
                     _adapterServer.lookupManagedObject(storageCapabilityInfo.getMoId());
               // The class check keeps a system object from being reported through a custom record
               // when their ids match.
               if (obj != null && obj instanceof CustomLabelCapabilityImpl) {
                  capability.add(obj._getRef());
               }

            }
         }
         if (includeSystem) {
            StorageCapabilityInfo[] systemCaps =
                  _inventoryService.queryDatastoreSystemCapability(datastore);

            for (StorageCapabilityInfo systemCap : systemCaps) {

               ManagedObject obj =
                     _adapterServer.lookupManagedObject(systemCap.getMoId());
               if (obj != null && obj instanceof SystemLabelCapabilityImpl) {
                  capability.add(obj._getRef());
               }
            }
         }
      } catch (Exception ex) {
         _logger.error("queryStorageDatastoreCapabiity threw exception=", ex);
         result.setException(ex);
         return;
      }

      ManagedObjectReference[] capabilityArray =
            new ManagedObjectReference[capability.size()];
      capability.toArray(capabilityArray);

      result.set(capabilityArray);
      
      if (_logger.isDebugEnabled()) {
         _logger.debug("DONE queryDatastoreCapability: " + capabilityArray);
      }
   }

   /**
    * Utility method to return set of capabilities supported for a StoragePod.
    * 
    * A custom or system label is kept only if all datastores of the pod
    * carry the same one; the capabilities of the first datastore are then
    * returned for the kept kinds.
    */
   public void queryStoragePODCapability(ManagedObjectReference datastoreFolder, Future<ManagedObjectReference[]> result) {
      
      if (_logger.isDebugEnabled()) {
         _logger.debug("BEGIN queryStoragePODCapability: storagePod = " + datastoreFolder);
      }
      // On a failed check the validator has the future, so this method returns without setting it.
      if (!_podValidator.isValidParam(datastoreFolder, result)) {
         _logger.error("invalid storagePod: " + datastoreFolder);
         return;
      }

      // getDatastoresForPod returns null on error, so fetchDatastoreCapability also returns null
      // and the pod answer is null rather than an empty array.
      DatastoreCapabilityData[] dsCapData = fetchDatastoreCapability(getDatastoresForPod(datastoreFolder));

      if(dsCapData==null || dsCapData.length==0) {
         // No datastore data for this pod
         result.set(null);
         return;
      }

      // keep a label only if every datastore has the same one
      String systemLabelRef = dsCapData[0].getSystemLabel(); 
      String customLabelRef = dsCapData[0].getCustomLabel(); 
      for(int i =1; i< dsCapData.length; i++) {
         // A label survives only if every datastore has the same value, with null matching only
         // null; for example, system labels ["gold", "gold", null] drop the system label at i = 2.
         if(systemLabelRef ==null && dsCapData[i].getSystemLabel() !=null || 
               (systemLabelRef !=null && dsCapData[i].getSystemLabel() ==null) ||
               (systemLabelRef !=null && !systemLabelRef.equals(dsCapData[i].getSystemLabel()))){
            systemLabelRef=null;
            break;
         }
      }
      for(int i =1; i< dsCapData.length; i++) {
         if(customLabelRef ==null && dsCapData[i].getCustomLabel() !=null || 
               (customLabelRef !=null && dsCapData[i].getCustomLabel() ==null) ||
               (customLabelRef !=null && !customLabelRef.equals(dsCapData[i].getCustomLabel()))){
            customLabelRef=null;
            break;
         }
      }

      boolean containsCustomCapability = (customLabelRef != null);
      boolean containsSystemCapability = (systemLabelRef != null);

      // When neither label is shared, the result is null and not an empty array.
      if (!containsCustomCapability && !containsSystemCapability) {
         result.set(null);
      } else {
         // Only the first datastore is queried, and all of its capabilities of each kept kind are
         // returned, not only the single label that fetchDatastoreCapability compared.
         queryDatastoreCapabilityInt(dsCapData[0].getDatastore(),
               containsCustomCapability, containsSystemCapability, result);
      }

      if (_logger.isDebugEnabled()) {
         _logger.debug("DONE queryStoragePODCapability");
      }
   }

   @Override
   public ManagedObjectReference _getRef()
   {
      // Returns the reference built in spsInit.
      return _moRef;
   }

   /* caller should make sure the reference is in the list */
   @Override
   public synchronized void removeCapability(ManagedObjectReference ref)
   {
      _logger.debug("Removing capability: " + ref);
      // A matching system capability that is not removable makes the method return at once: it
      // stays in the map and the list, and stays registered and stored. A removable one leaves the
      // map, and the loop stops. References not in the map, such as custom ones, go straight to
      // the list removal.
      if (ref != null) {
         int index = -1;
         Iterator<String> it = _systemCapability.keySet().iterator();
         while (it.hasNext()) {
            String key = it.next();
            SystemLabelCapabilityImpl cap = _systemCapability.get(key);
            if (cap._getRef().equals(ref)) {
               // check if the capability has any covered datastore
               if (cap.isRemovable()) {
                  it.remove();
                  // if removable, break out of loop, unregister
                  break;
               } else {
                  return;
               }
            }
         }
         // remove from list.
         index = _allCapability.indexOf(ref);
         if(index >= 0 && index <= _allCapability.size()) {
            _allCapability.remove(index);
         } else {
            _logger.info("Storage Capability not found-"+ref);
         }
      }

      try {
         // Unregisters the object that the adapter holds under the reference value, then deletes
         // the stored entity by the same URN format used when persisting; any failure here is
         // logged and not rethrown.
         _adapterServer.unregisterManagedObject(
               _adapterServer.lookupManagedObject(ref.getValue()));

         // Need to delete entry from xDB
         String urn =
               "urn:vmomi:" + ref.getType()
                     + ":" + ref.getValue() + ":"
                     + SpsConfiguration.getServerGuid();
         _inventoryService.removeEntity(urn);
      } catch (Exception e) {
         _logger.error("Could not unregister the Capability object: ", e);
      }
   }

   @Override
   public void removeSystemCapabilityForProvider(Set<String> qsIds)
         throws Exception
   {
      // queryCapability sets the future before returning, so get() returns the snapshot
      // immediately. Iterating a copy lets removeCapability change _allCapability inside the loop
      // without affecting the iteration.
      BlockingFuture<ManagedObjectReference[]> allCapFuture =
            new BlockingFuture<ManagedObjectReference[]>();
      this.queryCapability(allCapFuture);
      ManagedObjectReference[] allCap = allCapFuture.get();
      for (ManagedObjectReference capMoRef : allCap) {
         ManagedObject obj =
               _adapterServer.lookupManagedObject(capMoRef.getValue());
         // only system capability is related to VASA provider
         if (obj instanceof SystemLabelCapabilityImpl) {
            SystemLabelCapabilityImpl systemLabelImpl =
                  (SystemLabelCapabilityImpl) obj;
            // The given provider ids are stripped first, so removeCapability drops the object only
            // when isRemovable allows it; objects still needed by other providers stay registered.
            if (systemLabelImpl.isBelongToVasaProvider(qsIds)) {
               // remove this provider id from the list.
               systemLabelImpl.removeVasaProvider(qsIds);
               // if no other provider provides this system cap, remove it.
               this.removeCapability(capMoRef);
            }
         }
      }
   }

   @Override
   public void reInitializeSysCapabilityForProvider(Set<String> vasaProviders)
         throws Exception
   {
      // Removal runs before creation, so objects still held by other providers stay in
      // _systemCapability, and recreation adds the provider back to them instead of building
      // duplicates.
      removeSystemCapabilityForProvider(vasaProviders);
      createSystemLabelCapability(vasaProviders);
   }

   @Override
   public DatastoreCapabilityData[] fetchDatastoreCapability(ManagedObjectReference[] datastoreRefs){

      // Returns one entry per datastore, in input order, holding the datastore and at most one
      // label of each kind. Any exception discards the whole result and returns null.
      if(datastoreRefs == null)
         return null;

      try {

         DatastoreCapabilityData[] dsDetail = new DatastoreCapabilityData[datastoreRefs.length];
         for(int i = 0; i< datastoreRefs.length; i++) {
            DatastoreCapabilityData capabilityData = new DatastoreCapabilityData();
            capabilityData.setDatastore(datastoreRefs[i]);

            StorageCapabilityInfo[] customInfo = _inventoryService.queryDatastoreCustomCapability(datastoreRefs[i]);
            // Scans from the end and takes the last non-null label: labels ["a", null] give "a",
            // and ["a", "b"] give "b". With no non-null label, the setter is never called.
            for(int j = customInfo.length-1; j >=0; j--) {

               if(customInfo[j].getLabel() !=null) {
                  // Cursor to the first available value from the end of set.
                  capabilityData.setCustomLabel(customInfo[j].getLabel());
                  break;
               }
            }


            StorageCapabilityInfo[] systemInfo = _inventoryService.queryDatastoreSystemCapability(datastoreRefs[i]);

            for(int j = systemInfo.length-1; j >=0; j--) {

               if(systemInfo[j].getLabel() !=null) {
                  // Cursor to the first available value from the end of set.
                  capabilityData.setSystemLabel(systemInfo[j].getLabel());
                  break;
               }
            }

            dsDetail[i] = capabilityData;
         }

         return dsDetail;
      } catch (Exception ex)
      {
         _logger.error("Failed to fetch datastore capability data: ", ex);
      }

      return null;
   }

   public void registerCapability(CustomLabelCapabilityImpl capability) {

      // Only registers the object; it is not added to _allCapability, so getCapability and
      // queryCapability do not report it.
      _adapterServer.registerManagedObject(capability);
   }

   @Override
   public DatastoreCapabilityData[] fetchStoragePodCapability(ManagedObjectReference[] datastoreFolderRefs) {

      if(datastoreFolderRefs == null)
         return null;

      // The output always has one entry per input pod, and the entry's datastore field holds the
      // pod folder reference, not a datastore.
      DatastoreCapabilityData[] pods = new DatastoreCapabilityData[datastoreFolderRefs.length];
      for(int i =0; i< datastoreFolderRefs.length; i++) {
         pods[i] =new DatastoreCapabilityData();

         DatastoreCapabilityData[] dsCapData = fetchDatastoreCapability(getDatastoresForPod(datastoreFolderRefs[i]));

         // A pod whose datastores could not be fetched, or that has none, gets both labels null.
         if(dsCapData==null || dsCapData.length==0) {
            // No data to set
            pods[i].setCustomLabel(null);
            pods[i].setSystemLabel(null);
            pods[i].setDatastore(datastoreFolderRefs[i]);
            continue;
         }

         String systemLabelRef = dsCapData[0].getSystemLabel(); 
         String customLabelRef = dsCapData[0].getCustomLabel(); 
         // Same all-or-nothing comparison as queryStoragePODCapability: a label is kept only if
         // every datastore of the pod carries exactly the same value.
         for(int j =1; j< dsCapData.length; j++) {
            if(systemLabelRef ==null && dsCapData[j].getSystemLabel() !=null || 
                  (systemLabelRef !=null && dsCapData[j].getSystemLabel() ==null) ||
                  (systemLabelRef !=null && !systemLabelRef.equals(dsCapData[j].getSystemLabel()))){
               systemLabelRef=null;
               break;
            }
         }
         for(int j =1; j< dsCapData.length; j++) {
            if(customLabelRef ==null && dsCapData[j].getCustomLabel() !=null || 
                  (customLabelRef !=null && dsCapData[j].getCustomLabel() ==null) ||
                  (customLabelRef !=null && !customLabelRef.equals(dsCapData[j].getCustomLabel()))){
               customLabelRef=null;
               break;
            }
         }
         pods[i].setCustomLabel(customLabelRef);
         pods[i].setSystemLabel(systemLabelRef);
         pods[i].setDatastore(datastoreFolderRefs[i]);
      }


      return pods;
   }

   public ManagedObjectReference[] getDatastoresForPod( ManagedObjectReference datastoreFolder) {

      try {
         // Any exception from the inventory service becomes a null return after logging, so
         // callers must handle null.
         return _inventoryService.queryDatastoresForPod(datastoreFolder);
      } catch (Exception ex) {
         _logger.error("queryStorageDatastoreCapabiity threw exception=", ex);
         return null;
      }
   }


   @Override
   public CustomLabelCapability queryDatastoreCustomCapability( ManagedObjectReference datastore){

      // Each call builds and registers new objects from the stored records, and none of them are
      // added to _allCapability. An exception stops the loop, and the objects created before it
      // stay registered.
      CustomLabelCapabilityImpl custCapImpl=null;
      try {

         // get all CustomLabelCapabilities associated list for this DataStore
         StorageCapabilityInfo[] customCaps =
               _inventoryService.queryDatastoreCustomCapability(datastore);

         for (StorageCapabilityInfo storageCapabilityInfo : customCaps) {
            // create and register a capability object for each entry
            custCapImpl = new CustomLabelCapabilityImpl(this, _inventoryService, storageCapabilityInfo);
            
            custCapImpl.associateDatastore(storageCapabilityInfo.getDatastore());
            
            registerCapability(custCapImpl);
         }
      } catch (Exception ex)
      {
         _logger.error("queryDatastoreCustomCapability: exception=", ex);
      }
      // returns the last custom capability created, or null
      return custCapImpl;
   }
}
