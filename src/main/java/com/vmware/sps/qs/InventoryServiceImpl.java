/*
 * Answers storage inventory questions (presence checks, storage profiles, capabilities, compliance
 * results, disk, datastore and container lookups) by running named queries through
 * QsQueryTemplate. Each query takes a parameter-name array and a value array matched by position,
 * and its extractor gives back a Boolean, String, String[], map or deserialized objects, which the
 * methods here turn into references, ids or profile data. Entity ids are often built as
 * "urn:vmomi:<Type>:<moid>:<guid>", using the VC guid or server guid from SpsConfiguration. Writes
 * go the other way: entities are serialized and added to, or deleted from, provider content
 * through SpsQsProvider, keyed by a URI. Provider namespaces and versions are cached in two maps
 * that are each locked on themselves, and several lookups retry once with sync-provider options
 * when the first answer is false or empty.
 */
package com.vmware.sps.qs;

import com.vmware.pbm.qs.QsUtils;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.sps.InventoryService;
import com.vmware.sps.datastore.StorageCapabilityInfo;
import com.vmware.sps.fault.FeedAcquisitionException;
import com.vmware.sps.fault.PersistenceException;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.fault.RemoveException;
import com.vmware.sps.pbm.util.SerializedObjectExtractor;
import com.vmware.sps.profile.StorageProfile;
import com.vmware.sps.profile.StorageProfileData;
import com.vmware.sps.profile.StorageProfileExtractor;
import com.vmware.sps.profile.StorageProfileHelperImpl;
import com.vmware.sps.util.ProxyStrategy;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.sps.util.impl.ServiceProxyFactory;
import com.vmware.vim.binding.impl.sps.VirtualDiskMarkerImpl;
import com.vmware.vim.binding.impl.sps.profile.ComplianceResultForVmDiskImpl;
import com.vmware.vim.binding.impl.sps.profile.RollupComplianceResultImpl;
import com.vmware.vim.binding.impl.sps.profile.VirtualMachineDiskImpl;
import com.vmware.vim.binding.impl.vim.profile.ComplianceResultImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.DefaultCapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.sps.datastore.StorageLabelCapability;
import com.vmware.vim.binding.sps.profile.VirtualMachineDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.query.client.QueryDispatcher;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.client.impl.QueryDispatcherImpl;
import com.vmware.vim.query.core.provider.pull.PullAtomFeed;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Inventory service backed by the Query Server. Storage related queries and
 * persistence are performed here for: 1) StorageProfile 2) Storage
 * capabilities and capability metadata 3) Compliance results 4) Generation id
 * of capability based profiles
 * 
 */
public class InventoryServiceImpl implements InventoryService {
   private static final Log _logger = LogFactory.getLog(InventoryServiceImpl.class);
   /**
    * getContainerDatastoreId requires a query result to start with this prefix and strips it; the
    * prefix is 20 characters long, so the moid starts at index 20.
    */
   private static final String DATASTORE_QSID_PREFIX = "urn:vmomi:Datastore:";
   /**
    * getAssociatedContainersForProfile removes this prefix from returned resource ids, only when
    * it appears at the very start of an id.
    */
   private static final String VVOL_PREFIX = "vvol:";

   /**
    * One factory per instance supplies the storage-capability, pod-id, item-content and
    * entity-property extractors that many queries below pass to QsQueryTemplate.
    */
   private final QsQueryResultCallbackFactory _callbackFactory = new QsQueryResultCallbackFactory();
   // Map set for saving namespace for each provider
   private Map<String, List<String>> _namespaceMap = new HashMap<String, List<String>>();
   // Map set for saving VASA version for each provider
   private Map<String, String> _versionMap = new HashMap<String, String>();

   /**
    * queryContainerId searches for this token in a datastore path; the container id begins one
    * character after it, which skips the slash that follows.
    */
   private static final String VOLUMES = "volumes";

   /**
    * The constructor is package-private, so only code in this package can create instances; the
    * two cache maps start empty and are filled lazily per instance.
    */
   InventoryServiceImpl() {
   }

   /**
    * The VM is identified by its moid plus the VC guid. The answer comes from a Boolean extractor,
    * and a null result (not false) is what triggers the second attempt with sync-provider options.
    */
   @Override
   public boolean vmHasSpbmLicense(final ManagedObjectReference vmRef) throws QsQueryException {
      // The first attempt passes true to EntityValidnessChecker, while the retry below uses the
      // no-argument form, so the two attempts extract their result differently.
      Boolean result  = QsQueryTemplate.query(
            "GetVMLicenseStatus", 
            new String[] { "VM-MO-ID", "VC_GUID" }, 
            new String[] { vmRef.getValue(), SpsConfiguration.getVcGuid() }, 
            new EntityValidnessChecker(true));
      // If QS has no information for the VM yet, retry the call
      // to QS using the sync_provider flag.
      if( result == null)  {
         if (_logger.isDebugEnabled()) {
            _logger.debug("Can not find license related information for vm: "
                  + vmRef.getValue() + ", retrying with the sync provider flag.");
         }
         // These three options are the same as those built by constructOptionsForSyncProvider:
         // target the "vpx" product and the VC guid, and set SYNC_PROVIDER to true.
         final Map<String, Object> options = new HashMap<String, Object>();
         options.put(QueryDispatcher.QueryOption.TARGET_SPECIFIC_PRODUCT.name(), "vpx");
         options.put(QueryDispatcher.QueryOption.TARGET_SPECIFIC_UUID.name(), SpsConfiguration.getVcGuid());
         options.put(QueryDispatcherImpl.InternalOption.SYNC_PROVIDER.name(), true);
         result = QsQueryTemplate.queryWithOptions(
               "GetVMLicenseStatus", 
               new String[] { "VM-MO-ID", "VC_GUID" }, 
               new String[] { vmRef.getValue(), SpsConfiguration.getVcGuid() }, 
               options, 
               new EntityValidnessChecker());
      }
      return result;
   }

   /**
    * Always queries at VASA_VERSION_1_5 and returns the raw item contents for one vendor namespace
    * and provider id. Query failures propagate as QsQueryException.
    */
   @Override
   public String[] getVasaSystemCapabilityWithProvider(final String namespace, final String providerid)
         throws QsQueryException {
      return QsQueryTemplate.query(
                     "VASASystemCapabilityWithProvider",
                     new String[] { "VASA_VERSION", "VENDOR_NAMESPACE", "VENDOR_PROVIDER" },
                     new String[] { VASA_VERSION_1_5, namespace, providerid },
                     new ItemContentGetter());
   }

   /**
    * Takes no caller input beyond the fixed VASA_VERSION_1_5. The uuids come back as plain strings
    * from ItemContentGetter.
    */
   @Override
   public String[] getAllVasaProvider() throws QsQueryException {
      return QsQueryTemplate.query(
                     "QueryAllProviderUuid",
                     new String[] { "VASA_VERSION" },
                     new String[] { VASA_VERSION_1_5 },
                     new ItemContentGetter());
   }

   /**
    * Looks in _namespaceMap first, under a lock on the map itself, and queries only on a miss.
    * queryCapabilityMetadata, queryCapabilityProfile and queryDefaultCapabilityProfile all rely on
    * this method, so they share the cache.
    */
   @Override
   public String[] getVasaProviderNamespace(final String providerUid) throws QsQueryException {
      synchronized (_namespaceMap) {
         // Try to get the namespace from map set first
         List<String> namespaces = _namespaceMap.get(providerUid);
         if (namespaces != null) {
            // A cache hit returns a new array built from the cached list, so each hit hands the
            // caller its own array.
            return namespaces.toArray(new String[namespaces.size()]);
         }
      }
      // The lock is not held during the query, so two callers that both miss for the same provider
      // may each query; the later put replaces the earlier one.
      String[] namespaceArray = QsQueryTemplate.query(
            "QueryProviderNamespace",
            new String[] { "VASA_VERSION", "PROVIDER-UUID" },
            new String[] { VASA_VERSION_1_5, providerUid },
            new ItemContentGetter());
      // Null and empty results are not cached, so a provider without namespaces is queried again
      // on every call. Callers treat the null return as "no namespaces".
      if (namespaceArray == null || namespaceArray.length == 0) {
         return null;
      }
      if (_logger.isDebugEnabled()) {
         // Joins the namespaces with ", " (for example ["a", "b"] gives "a, b"). Index 0 is safe
         // here because the empty case has already returned.
         StringBuffer namespaceRepresentation = new StringBuffer(namespaceArray[0]);
         for (int ii = 1; ii < namespaceArray.length; ii++) {
            namespaceRepresentation.append(", ").append(namespaceArray[ii]);
         }
         _logger.debug("Namespace for VASA provider: " + providerUid + " is "
               + namespaceRepresentation.toString());
      }
      synchronized (_namespaceMap) {
         _namespaceMap.put(providerUid, Arrays.asList(namespaceArray));
      }
      return namespaceArray;
   } 

   /**
    * Clears only the namespace cache entry, so the next getVasaProviderNamespace call queries
    * again. _versionMap has no matching removal in this class.
    */
   @Override
   public void removeVasaProviderNamespace (final String providerUid) {
      synchronized (_namespaceMap) {
         _namespaceMap.remove(providerUid);
      }
   }

   /**
    * The last-sync values come back as raw strings; nothing here parses them or checks them as
    * times.
    */
   @Override
   public String[] getVasaProviderLastSyncTime(String providerUid) throws QsQueryException {
      return QsQueryTemplate.query(
            "QueryProviderLastSyncTime",
            new String[] { "VASA_VERSION", "PROVIDER-UUID" },
            new String[] { VASA_VERSION_1_5, providerUid },
            new ItemContentGetter());
   }

   /**
    * Uses the same cache-first pattern as getVasaProviderNamespace, with _versionMap locked on
    * itself. Entries are never removed here, so a cached version lasts as long as this instance.
    */
   @Override
   public String getVasaProviderVersion(final String providerUid) throws QsQueryException {
      synchronized(_versionMap) {
         // Try to get VASA version from map set first
         String version = _versionMap.get(providerUid);
         if (version != null) {
            return version;
         }
      }
      String[] versionArray = QsQueryTemplate.query(
            "QueryProviderVasaVersion",
            new String[] { "VASA_VERSION", "PROVIDER-UUID" },
            new String[] { VASA_VERSION_1_5, providerUid },
            new ItemContentGetter());
      if (versionArray == null || versionArray.length == 0) {
         return null;
      }
      // If VASA provider reports more than one version, the last one is used
      _logger.debug("VASA version for VASA provider: " + providerUid + " is "
            + versionArray[versionArray.length-1]);
      // For example, a result of ["1.0", "2.0"] caches and returns "2.0". Null and empty results
      // are not cached and return null.
      String vasaVersion = versionArray[versionArray.length-1];
      synchronized (_versionMap) {
         _versionMap.put(providerUid, vasaVersion);
      }
      return vasaVersion;
   }

   /**
    * Builds "urn:vmomi:Datastore:<moid>:<VC guid>" and asks whether that entity exists. A
    * QsQueryException is logged and reported as false, so callers cannot tell absence from a
    * failed query.
    */
   @Override
   public boolean isDatastorePresent(ManagedObjectReference dsRef) {
      String dsQsId =
            String.format("urn:vmomi:Datastore:%s:%s", dsRef.getValue(), SpsConfiguration.getVcGuid());
      boolean isPresent = false;
      try {
         Boolean retVal = QsQueryTemplate.query(
               "IsDatastorePresent",
               new String[] { "DATASTORE-QS-ID" },
               new String[] { dsQsId },
               new EntityValidnessChecker());
         isPresent = retVal.booleanValue();
      } catch (QsQueryException e) {
         _logger.error("Checking whether datastore exist failed: ", e);
         isPresent = false;
      }
      return isPresent;
   }

   /**
    * Same shape as isDatastorePresent, but with a StoragePod qs id passed as POD-QS-ID; a query
    * failure also gives false.
    */
   @Override
   public boolean isStoragePodPresent(ManagedObjectReference podRef) {
      String podQsId = String.format("urn:vmomi:StoragePod:%s:%s", podRef.getValue(),
            SpsConfiguration.getVcGuid());
      boolean isPresent = false;
      try {
         Boolean retVal = QsQueryTemplate.query(
               "IsStoragePodPresent",
               new String[] { "POD-QS-ID" },
               new String[] { podQsId },
               new EntityValidnessChecker());
         isPresent = retVal.booleanValue();
      } catch (QsQueryException e) {
         _logger.error("Checking whether storage pod exist failed: ", e);
         isPresent = false;
      }
      return isPresent;
   }   

   /**
    * Delegates to isLabelPresent with the custom-label query; the label text is passed through
    * unchanged.
    */
   @Override
   public boolean isCustomLabelPresent(String customLabel) {
      return isLabelPresent("IsCustomLabelPresent", customLabel);

   }

   /**
    * Delegates to isLabelPresent with the system-label query; the label text is passed through
    * unchanged.
    */
   @Override
   public boolean isSystemLabelPresent(String systemLabel) {
      return isLabelPresent("IsSystemLabelPresent", systemLabel);
   }

   /**
    * Shared by the two label checks. The query name alone decides which kind of label is looked
    * up, and the label itself is the only parameter, LABEL. A QsQueryException is logged and
    * turned into false.
    */
   private boolean isLabelPresent(String queryName, String label) {
      boolean isPresent = false;
      try {
         Boolean retVal = QsQueryTemplate.query(
               queryName,
               new String[] { "LABEL" },
               new String[] { label },
               new EntityValidnessChecker());
         isPresent = retVal.booleanValue();
      } catch (QsQueryException e) {
         _logger.error("Checking whether label exist failed: ", e);
         isPresent = false;
      }
      return isPresent;
   }

   /**
    * Runs one query only; a false answer is returned as is, with no sync-provider retry.
    */
   @Override
   public boolean isValidVirtualMachine(ManagedObjectReference vmRef) {
      return isValidVirtualMachineInt(vmRef, false);
   }

   /**
    * Same as isValidVirtualMachine, except that a false first answer triggers one more query with
    * sync-provider options.
    */
   @Override
   public boolean isValidVirtualMachineWithRetry(ManagedObjectReference vmRef) {
      return isValidVirtualMachineInt(vmRef, true);
   }

   /**
    * Builds the VM qs id from the moid and VC guid. With retry set, a false answer is asked again
    * with constructOptionsForSyncProvider. Any QsQueryException from either query is logged and
    * turned into false.
    */
   private boolean isValidVirtualMachineInt(final ManagedObjectReference vmRef, boolean retry) {
      final String vmQsId =
         String.format(
            "urn:vmomi:VirtualMachine:%s:%s",
            vmRef.getValue(),
            SpsConfiguration.getVcGuid());
      try {
         Boolean retVal = QsQueryTemplate.query(
               "IsVirtualMachinePresent",
               new String[] { "VM-QS-ID" },
               new String[] { vmQsId },
               new EntityValidnessChecker());

         // The retry happens only when both conditions hold. A true first answer, or retry set to
         // false, returns the first result directly; if the retry is also false, false is
         // returned.
         if (!retVal && retry) {
            _logger.info("IsVirtualMachinePresent returned false for vm:" + vmRef +
            ". Retrying by enabling sync_provider.");
            retVal = QsQueryTemplate.queryWithOptions(
                  "IsVirtualMachinePresent",
                  new String[] { "VM-QS-ID" },
                  new String[] { vmQsId },
                  constructOptionsForSyncProvider(),
                  new EntityValidnessChecker());
            _logger.info("IsVirtualMachinePresent completed for vm:" + vmRef);
         }
         return retVal;
      } catch (QsQueryException e) {
         _logger.error("Checking whether virtual machine exist failed: ", e);
         return false;
      }
   }

   /**
    * Uses the disk's VM moid and its integer disk key, written as a decimal string, for
    * VM-DEVICE-KEY. This variant has no sync-provider retry, and query failures give false.
    */
   @Override
   public boolean isValidVirtualMachineDisk(final VirtualMachineDisk vmDisk) {
      final String vmQsId =
            String.format(
               "urn:vmomi:VirtualMachine:%s:%s",
               vmDisk.getVm().getValue(),
               SpsConfiguration.getVcGuid());
      try {
            Boolean retVal = QsQueryTemplate.query(
                  "IsVirtualMachineDiskPresent",
                  new String[] { "VM-QS-ID", "VM-DEVICE-KEY" },
                  new String[] { vmQsId, String.valueOf(vmDisk.getDiskKey()) },
                  new EntityValidnessChecker());
            return retVal.booleanValue();
      } catch (QsQueryException e) {
         _logger.error("checkIfValidVirtualMachineDisk failed with exception: ", e);
         return false;
      }
   }

   /**
    * String-based disk check with a single query and no retry.
    */
   @Override
   public boolean isValidVirtualMachineDisk(String vmId, String diskKey) {
      return isValidVirtualMachineDiskWithInt(vmId, diskKey, false);
   }

   /**
    * String-based disk check that retries once with sync-provider options when the first answer is
    * false.
    */
   @Override
   public boolean isValidVirtualMachineDiskWithRetry(String vmId, String diskKey) {
      return isValidVirtualMachineDiskWithInt(vmId, diskKey, true);
   }

   /**
    * Builds the VM qs id by concatenation, in the same "urn:vmomi:VirtualMachine:<id>:<VC guid>"
    * form as the format strings elsewhere. The diskKey is passed unchanged and must already be in
    * the form the query expects.
    */
   private boolean isValidVirtualMachineDiskWithInt(String vmId, String diskKey, boolean retry) {
      final String vmQsId = "urn:vmomi:VirtualMachine:" + vmId + ":" + SpsConfiguration.getVcGuid();
      try {
            String[] qsIds = new String[2];
            qsIds[0] = vmQsId;
            qsIds[1] = diskKey;
            Boolean retVal = QsQueryTemplate.query(
                  "IsVirtualMachineDiskPresent",
                  new String[] { "VM-QS-ID", "VM-DEVICE-KEY" },
                   qsIds,
                  new EntityValidnessChecker());
            // The retry reuses the same qsIds array, so both attempts send identical values and
            // differ only in the sync-provider options.
            if (!retVal && retry) {
               _logger.info("IsValidVirtualMachineDisk returned false for vmId:" + vmQsId +
                  " and diskKey:" + diskKey + ". Retrying by enabling sync_provider.");
               retVal = QsQueryTemplate.queryWithOptions(
                     "IsVirtualMachineDiskPresent",
                     new String[] { "VM-QS-ID", "VM-DEVICE-KEY" },
                      qsIds,
                     constructOptionsForSyncProvider(),
                     new EntityValidnessChecker());
               _logger.info("IsValidVirtualMachineDisk completed for vmId:" + vmQsId + " and diskKey:" + diskKey);
            }
            return retVal.booleanValue();
      } catch (QsQueryException e) {
         _logger.error("checkIfValidVirtualMachineDisk failed with exception: ", e);
         return false;
      }
   }

   /**
    * Looks a profile up by its NAME. A QsQueryException is logged and reported as false, just like
    * the other presence checks.
    */
   @Override
   public boolean isValidStorageProfile(String profileName) {
      boolean isPresent = false;
      try {
         Boolean retVal = QsQueryTemplate.query(
               "IsStorageProfilePresent",
               new String[] { "NAME" },
               new String[] { profileName },
               new EntityValidnessChecker());
         isPresent = retVal.booleanValue();
      } catch (QsQueryException e) {
         _logger.error("Checking whether storage policy exist failed: ", e);
         isPresent = false;
      }
      return isPresent;
   }

   /**
    * The profile qs id uses the server guid, not the VC guid used for VMs and datastores, for
    * example "urn:vmomi:SpsStorageProfile:<id>:<server guid>". Any exception is logged and gives
    * null.
    */
   @Override
   public StorageProfileData getStorageProfile(String profileId) {
      try{
         String profileQsId = String.format("urn:vmomi:SpsStorageProfile:%s:%s", profileId,
               SpsConfiguration.getServerGuid());
         StorageProfileData[] profiles =
               QsQueryTemplate.query(
                     "SingleStorageProfile",
                     new String[] { "PROFILE-QS-ID" },
                     new String[] { profileQsId },
                     new StorageProfileExtractor());
         // An empty result gives null. If several profiles match, the last one in the array is
         // returned.
         if (profiles.length <= 0) {
            return null;
         }
         // For now, assume there is only one corresponding Storage Profile for given Id
         return profiles[profiles.length - 1];
      } catch (Exception e) {
         _logger.error("Query storage profile corresponding " + profileId + " fail with exception ", e);
         return null;
      }
   }

   /**
    * Turns the query data into the live managed object by looking up its moId in adapterServer and
    * casting it to StorageProfile. Missing data gives null without a lookup.
    */
   @Override
   public StorageProfile getStorageProfile(AdapterServer adapterServer, String profileId) {
      StorageProfileData profileData = getStorageProfile(profileId);
      if (profileData != null) {
         return (StorageProfile) adapterServer.lookupManagedObject(profileData.getMoId());
      } else {
         return null;
      }
   }

   /**
    * Runs the StorageProfile query with empty parameter arrays. On failure it logs and returns
    * null rather than an empty array, so callers must check for null.
    */
   @Override
   public StorageProfileData[] getAllStorageProfile() {
      StorageProfileData[] profilesData = null; 
      try {
         profilesData =
               QsQueryTemplate.query(
                     "StorageProfile",
                     new String[] {},
                     new String[] {},
                     new StorageProfileExtractor());
      } catch (Exception e) {
         _logger.error("Query all storage profile failed with exception", e);
      }
      return profilesData;
   }

   /**
    * Returns the first profile whose moId resolves in adapterServer; entries that resolve to null
    * are skipped. No match, a null result, or any exception gives null.
    */
   @Override
   public StorageProfile getStorageProfileForVM(AdapterServer adapterServer, ManagedObjectReference vmRef) {
      StorageProfileData[] profilesData = null; 
      StorageProfile profile = null;
      try {
         profilesData =
               QsQueryTemplate.query(
                     "GetVMHomeProfile",
                     new String[] {"VM-MO-ID", "VC_GUID" },
                     new String[] { vmRef.getValue(), SpsConfiguration.getVcGuid() },
                     new StorageProfileExtractor());
         if (profilesData != null) {
            for (StorageProfileData profileData : profilesData) {
               profile = (StorageProfile)adapterServer.lookupManagedObject(profileData.getMoId());
               if (profile != null) {
                  return profile;
               }
            }
         }
      } catch (Exception e) {
         _logger.error("Query VM's storage profile failed with exception", e);
      }
      return null;
   }

   /**
    * Same lookup as getStorageProfileForVM, narrowed to one disk by passing its integer disk key
    * as DISK-KEY. The first resolvable profile wins, and failures give null.
    */
   @Override
   public StorageProfile getStorageProfileForVMDisk(AdapterServer adapterServer, VirtualMachineDisk disk) {
      StorageProfileData[] profilesData = null;
      StorageProfile profile = null;
      try {
         profilesData =
               QsQueryTemplate.query(
                     "GetVMDiskProfile",
                     new String[] {"VM-MO-ID", "VC_GUID", "DISK-KEY" },
                     new String[] { disk.getVm().getValue(), SpsConfiguration.getVcGuid(),
                           Integer.toString(disk.getDiskKey()) },
                     new StorageProfileExtractor());
         if (profilesData != null) {
            for (StorageProfileData profileData: profilesData) {
               profile = (StorageProfile)adapterServer.lookupManagedObject(profileData.getMoId());
               if (profile != null) {
                  return profile;
               }
            }
         }
      } catch (Exception e) {
         _logger.error("Query VMDisk's storage profile failed with exception", e);
         return null;
      }
      return null;
   }

   /**
    * Identifies the datastore by its moid and the VC guid. Unlike the presence checks,
    * QsQueryException propagates to the caller here.
    */
   @Override
   public StorageCapabilityInfo[]
   queryDatastoreCustomCapability(final ManagedObjectReference dsRef) throws QsQueryException {
      return QsQueryTemplate.query(
            "DatastoreCustomCapability",
            new String[] {"DATASTORE_MOID", "VC_GUID" },
            new String[] { dsRef.getValue(), SpsConfiguration.getVcGuid() },
            _callbackFactory.getStorageCapExtractor());
   }

   /**
    * Same parameters and extractor as the custom-capability query; only the query name differs.
    */
   @Override
   public StorageCapabilityInfo[]
   queryDatastoreSystemCapability(final ManagedObjectReference dsRef) throws QsQueryException {
      return QsQueryTemplate.query(
            "DatastoreSystemCapability",
            new String[] {"DATASTORE_MOID", "VC_GUID" },
            new String[] { dsRef.getValue(), SpsConfiguration.getVcGuid() },
            _callbackFactory.getStorageCapExtractor());
   }

   /**
    * No parameters, so all custom capabilities are returned; failures propagate.
    */
   @Override
   public StorageCapabilityInfo[] queryCustomCapability() throws QsQueryException {
      return QsQueryTemplate.query(
            "CustomCapability",
            new String[] {},
            new String[] {},
            _callbackFactory.getStorageCapExtractor());
   }

   /**
    * No parameters, so all system capabilities are returned; failures propagate.
    */
   @Override
   public StorageCapabilityInfo[] querySystemCapability() throws QsQueryException {
      return QsQueryTemplate.query(
            "SystemCapability",
            new String[] {},
            new String[] {},
            _callbackFactory.getStorageCapExtractor());
   }

   /**
    * Finds system capabilities by SYSTEM-LABEL. If several match, the last element is returned; a
    * null or empty result gives null.
    */
   @Override
   public StorageCapabilityInfo querySystemCapability(String label) throws QsQueryException { 
      StorageCapabilityInfo[] caps  = 
            QsQueryTemplate.query("GetSystemCapabilityWithLabel",
                  new String[] { "SYSTEM-LABEL" },
                  new String[] { label },
                  _callbackFactory.getStorageCapExtractor());
      if (caps != null && caps.length != 0) {
         // For now, assume there is only one corresponding StorageCapabilityInfo for given label
         return caps[caps.length - 1];
       } else {
          return null;
       }
   }

   /**
    * Builds the StoragePod qs id from the pod moid and VC guid. The pod-id extractor turns the
    * query result directly into datastore references.
    */
   @Override
   public ManagedObjectReference[] queryDatastoresForPod(ManagedObjectReference podRef) throws QsQueryException {
      String podQsId =
            String.format("urn:vmomi:StoragePod:%s:%s", podRef.getValue(), SpsConfiguration.getVcGuid());
      return QsQueryTemplate.query("GetStoragePod",
                  new String[] { "POD-QS-ID" },
                  new String[] { podQsId },
                  _callbackFactory.getStoragePodIdExtractor());
   }

   /**
    * Runs the VMFS query and then the NFS query with the same three parameters, and converts each
    * returned qs id into a reference with getMoRefFromQsId. VMFS entries come first, and
    * duplicates are not removed, so a datastore returned by both queries appears twice.
    */
   @Override
   public ManagedObjectReference[] queryDatastoresWithSysName(String vendor, String uniqueName)
                                           throws QsQueryException {
      // The QsIds of VMFS and NFS Datastores resulting from the queries
      // Note that these are not necessarily mutually exclusive
      String[] vmfsDatastoreQsIds;
      String[] nfsDatastoreQsIds;
      String[] qsParams = new String[] { "VASA_VERSION", "VENDOR_NAMESPACE", "UNIQUE_ID" };
      String[] qsValues = new String[] { VASA_VERSION_1_5, vendor, uniqueName };

      ArrayList<ManagedObjectReference> datastoreRefs = new ArrayList<ManagedObjectReference>();
      // Get the Ids for this UUID from VMFS datastores
      vmfsDatastoreQsIds = QsQueryTemplate.query(
            "VASAVMFSDatastore", 
            qsParams, qsValues, new ItemContentGetter());
      // Process returned array and convert to MORs from qsIds
      for(String id : vmfsDatastoreQsIds) {
         datastoreRefs.add(QsQueryTemplate.getMoRefFromQsId(id));
      }
      // Repeat for NFS datastores, if any
      nfsDatastoreQsIds = QsQueryTemplate.query(
            "VASANFSDatastore", 
            qsParams, qsValues, new ItemContentGetter());
      for(String id : nfsDatastoreQsIds) {
         datastoreRefs.add(QsQueryTemplate.getMoRefFromQsId(id));
      }

      return datastoreRefs.toArray(new ManagedObjectReference[datastoreRefs.size()]);
   }       

   /**
    * Serializes the capability information and stores it under an entity id built from dsRef type
    * and value plus the server guid. For example, type "Datastore" with value "ds-1" gives
    * "urn:vmomi:Datastore:ds-1:<server guid>". Every exception is logged and swallowed, so callers
    * cannot detect a failed update.
    */
   @Override
   public void updateStorageCapability(StorageLabelCapability.Information information, ManagedObjectReference dsRef,
         String qsProviderName) {
      try {
            final String serializeCapability = QsQueryTemplate.serializeStorageContent(information);
            if (_logger.isDebugEnabled()) {
               _logger.debug("SerializeCapability=" + serializeCapability);
            }

            final String entityId =
                  "urn:vmomi:" + dsRef.getType() + ":" + dsRef.getValue() + ":"
                  + SpsConfiguration.getServerGuid();
            // The entity id string is used both as the content URI and as the id inside the root
            // node; it must parse as a URI, or the update is only logged.
            final URI uri = new URI(entityId);

            SpsQsProvider.addContent(
                  SpsQsProvider.getRootNode(qsProviderName, entityId, serializeCapability), uri);
      } catch (Exception e) {
            _logger.error("Catch exception during updating storage capability: ", e);
      }
   }

   /**
    * VM-level compliance result looked up by its result qs id; null when nothing is found or the
    * query fails.
    */
   @Override
   public ComplianceResultImpl queryComplianceResult(String resultQsId) {
      return getComplianceResultInternal("GetComplianceResultForVM", resultQsId);
   }

   /**
    * Disk-level compliance result looked up by its result qs id; same null rules as the VM
    * variant.
    */
   @Override
   public ComplianceResultForVmDiskImpl queryComplianceResultForVmDisk(String resultQsId) {
      return getComplianceResultInternal("GetComplianceResultForVMDisk", resultQsId);
   }

   /**
    * Rollup compliance result for a VM; same lookup and null rules as the other two compliance
    * queries.
    */
   @Override
   public RollupComplianceResultImpl queryRollupComplianceResultForVM(String resultQsId) {
      return getComplianceResultInternal("GetRollupComplianceResultForVM", resultQsId);
   }

   /**
    * Shared by the three compliance queries; the query name picks the result kind. Because of
    * erasure, the unchecked cast to T is actually checked in the calling method, so an object of
    * the wrong type throws ClassCastException there, outside this try block.
    */
   @SuppressWarnings("unchecked")
   private static <T> T getComplianceResultInternal(String queryName, String resultQsId) {
      try {
         final List<Object> results =
               QsQueryTemplate.query(
                     queryName,
                     new String[] { "RESULT-QS-ID" },
                     new String[] { resultQsId },
                     new StorageDataExtractor<Object>(true));

         // A null or empty list gives null; otherwise only element 0 is returned and the rest are
         // ignored.
         if (results == null || results.size() == 0) {
            return null;
         }

         // Only the first result is used
         return (T) results.get(0);
      } catch (Exception e) {
         _logger.error("getComplianceResult failed with exception: ", e);
      }
      return null;
   }

   /**
    * Returns one VirtualMachineDiskImpl per disk key of each VM, keeping the input order. A null
    * array gives an empty list, never null.
    */
   @Override
   public List<VirtualMachineDiskImpl> queryVmDisk(ManagedObjectReference[] vms) {
      final List<VirtualMachineDiskImpl> vmDisks = new ArrayList<VirtualMachineDiskImpl>();
      if (vms == null) {
         return vmDisks;
      }

      try {
         for (ManagedObjectReference vm : vms) {
            final String vmQsId = StorageProfileHelperImpl.getVirtualMachineQsIdWithoutXlink(vm);
            final String[] diskKeys =
                  QsQueryTemplate.query(
                        "GetAllDiskKey",
                        new String[] { "VM-QS-ID" },
                        new String[] { vmQsId },
                        _callbackFactory.getItemContentGetter());
            // Each key is parsed as an int. A non-numeric key, or any query failure, ends the
            // whole loop through the outer catch, and disks already added for earlier VMs stay in
            // the returned list.
            for (String key : diskKeys) {
               VirtualMachineDiskImpl disk = new VirtualMachineDiskImpl();
               disk.setVm(vm);
               disk.setDiskKey(Integer.parseInt(key));
               vmDisks.add(disk);
            }
         }
      } catch (Exception e) {
         _logger.error("queryVmDisk failed with exception: ", e);
      }
      return vmDisks;
   }

   /**
    * Finds a disk key from the controller type, bus number and unit number of a device marker. A
    * QsQueryException is logged and gives null.
    */
   @Override
   public String getDiskKey(ManagedObjectReference vm, VirtualDiskMarkerImpl mark) {
      String diskKey = null;
      try {
         // String.split takes a regex, so the dot is escaped; only the last segment is sent, so
         // "x.y.Z" gives "Z", and a name without dots is sent whole.
         final String[] controllerTypes = mark.getControllerType().getName().split("\\.");
         diskKey =
               QsQueryTemplate.query(
                     "GetDiskKeyFromDeviceMarker",
                     new String[] { "VM-QS-ID", "CONTROLLER-TYPE", "BUS-NUMBER", "UNIT-NUMBER" },
                     new String[] { StorageProfileHelperImpl.getVirtualMachineQsIdWithoutXlink(vm),
                           controllerTypes[controllerTypes.length - 1],
                           Integer.toString(mark.getBusNumber()), Integer.toString(mark.getUnitNumber()) },
                           _callbackFactory.getEntityPropertyGetter());
      } catch (QsQueryException e) {
         _logger.error("getDiskKey failed with exception: ", e);
      }
      return diskKey;
   }

   /**
    * Converts every VM qs id into a reference. A QsQueryException gives an empty array rather than
    * null.
    */
   @Override
   public ManagedObjectReference[] getAllVM() {
      final ArrayList<ManagedObjectReference> vmMoRefs = new ArrayList<ManagedObjectReference>();
      try {
         final String[] vmQsIds =
               QsQueryTemplate.query(
                     "GetAllVM",
                     new String[] {},
                     new String[] {},
                     _callbackFactory.getItemContentGetter());

         for (String vmQsId : vmQsIds) {
            vmMoRefs.add(QsQueryTemplate.getMoRefFromQsId(vmQsId));
         }
      } catch (QsQueryException e) {
         _logger.error("Get all VM fail with exception", e);
      }
      return vmMoRefs.toArray(new ManagedObjectReference[vmMoRefs.size()]);
   }

   /**
    * Same shape as getAllVM, but this one catches any Exception, including failures in
    * getMoRefFromQsId, and keeps the references built before the failure.
    */
   @Override
   public ManagedObjectReference[] getAllStoragePod() {
      final ArrayList<ManagedObjectReference> podMoRefs = new ArrayList<ManagedObjectReference>();
      try {
         final String[] podQsIds =
               QsQueryTemplate.query(
                     "GetAllStoragePod",
                     new String[] {},
                     new String[] {},
                     _callbackFactory.getItemContentGetter());

         for (String podQsId : podQsIds) {
            podMoRefs.add(QsQueryTemplate.getMoRefFromQsId(podQsId));
         }
      } catch (Exception e) {
         _logger.error("getAllStoragePod exception=", e);
      }
      return podMoRefs.toArray(new ManagedObjectReference[podMoRefs.size()]);
   }

   /**
    * Same shape as getAllVM; only QsQueryException is caught, and the method then returns an empty
    * array.
    */
   @Override
   public ManagedObjectReference[] getAllDatastore() {
      final ArrayList<ManagedObjectReference> datastoreMoRefs = new ArrayList<ManagedObjectReference>();
      try {
         final String[] datastoreQsIds =
               QsQueryTemplate.query(
                     "GetAllDatastore",
                     new String[] {},
                     new String[] {},
                     _callbackFactory.getItemContentGetter());

         for (String datastoreQsId : datastoreQsIds) {
            datastoreMoRefs.add(QsQueryTemplate.getMoRefFromQsId(datastoreQsId));
         }
      } catch (QsQueryException e) {
         _logger.error("getAllDatastore exception=", e);
      }

      return datastoreMoRefs.toArray(new ManagedObjectReference[datastoreMoRefs.size()]);
   }

   /**
    * System-label capability for the VM's home, through getLabelCapabilityForVM.
    */
   @Override
   public String getSystemLabelCapabilityForVM(ManagedObjectReference vmRef) {
      return getLabelCapabilityForVM("GetSysDSCapabilityForVM", vmRef);
   }

   /**
    * Custom-label capability for the VM's home, through getLabelCapabilityForVM.
    */
   @Override
   public String getCustomLabelCapabilityForVM(ManagedObjectReference vmRef) {
      return getLabelCapabilityForVM("GetCustDSCapabilityForVM", vmRef);
   }

   /**
    * Shared by the system and custom VM variants. The VM qs id comes from
    * StorageProfileHelperImpl, and the single property value is returned. A QsQueryException is
    * logged and gives null.
    */
   private String getLabelCapabilityForVM(String queryName, ManagedObjectReference vmRef) {
      String capabilityResult = null;
      try {
         final String vmQsId = StorageProfileHelperImpl.getVirtualMachineQsIdWithoutXlink(vmRef);
         capabilityResult =
               QsQueryTemplate.query(
                     queryName,
                     new String[] { "VM-QS-ID" },
                     new String[] {vmQsId},
                     _callbackFactory.getEntityPropertyGetter());
      } catch (QsQueryException e) {
         _logger.error(queryName + " failed with exception ", e);
      }
      return capabilityResult;
   }

   /**
    * System-label capability for one disk, through getLabelCapabilityForVMDisk.
    */
   @Override
   public String getSystemLabelCapabilityForVMDisk(VirtualMachineDisk vmDisk) {
      return getLabelCapabilityForVMDisk("GetSysDSCapabilityForVMDisk", vmDisk);
   }

   /**
    * Custom-label capability for one disk, through getLabelCapabilityForVMDisk.
    */
   @Override
   public String getCustomLabelCapabilityForVMDisk(VirtualMachineDisk vmDisk) {
      return getLabelCapabilityForVMDisk("GetCustDSCapabilityForVMDisk", vmDisk);
   }

   /**
    * Same as getLabelCapabilityForVM, plus the disk key written as a decimal string for
    * VM-DEVICE-KEY. Query failures give null.
    */
   private String getLabelCapabilityForVMDisk(String queryName, VirtualMachineDisk vmDisk) {
      String capabilityResult = null;
      try {
         final String vmDeviceKey =
               Integer.toString(vmDisk.getDiskKey());
         final String vmQsId = StorageProfileHelperImpl
               .getVirtualMachineQsIdWithoutXlink(vmDisk.getVm());
         capabilityResult =
               QsQueryTemplate.query(
                     queryName,
                     new String[] { "VM-QS-ID", "VM-DEVICE-KEY" },
                     new String[] { vmQsId, vmDeviceKey },
                     _callbackFactory.getEntityPropertyGetter());
      } catch (QsQueryException e) {
         _logger.error(queryName + "failed with exception ", e);
      }
      return capabilityResult;
   }

   /**
    * Serializes first, wrapping any failure in PersistenceException, then hands the string to
    * persistEntityAsString. Storing the entity therefore needs both steps to succeed.
    */
   @Override
   public void persistEntity(final Object entity, final String qsProviderName, final String guid)
         throws PersistenceException {
      final String serializedEntity;
      try {
         serializedEntity = QsQueryTemplate.serializeStorageContent(entity);
      } catch (Exception e) {
         throw new PersistenceException("Persistence failed with exception ", e);
      }
      persistEntityAsString(serializedEntity, qsProviderName, guid);
   }

   /**
    * Adds the serialized object to provider content keyed by guid. Unlike updateStorageCapability,
    * every failure, including a guid that does not parse as a URI, is rethrown as
    * PersistenceException.
    */
   @Override
   public void persistEntityAsString(final String serializedObject, final String qsProviderName, final String guid)
            throws PersistenceException {
      try {
         if (_logger.isDebugEnabled()) {
            _logger.debug("SerializeObject=" + serializedObject);
         }

         // The guid serves both as the content URI and as the entity id inside the root node, so
         // it must be valid URI syntax.
         final URI uri = new URI(guid);

         SpsQsProvider.addContent(
               SpsQsProvider.getRootNode(
                     qsProviderName,
                     guid,
                     serializedObject),
               uri);
      } catch (Exception e) {
         throw new PersistenceException("Persistence failed with exception ", e);
      }
   }

   /**
    * Deletes the content stored under guid. Any failure, including a guid that does not parse as a
    * URI, is logged and then rethrown as RemoveException.
    */
   @Override
   public void removeEntity(final String guid) throws RemoveException{
      try {
         final URI uri = new URI(guid);
         SpsQsProvider.deleteContent(uri);
      }  catch (Exception e) {
         _logger.error("Failed to delete XML document from inventory service:", e);
         throw new RemoveException("Removing storage entity failed with exception: ", e);
      }
   }

   /**
    * Gets a QueryDispatcher proxy through QsProxyStrategy on every call, then pulls the provider's
    * feed starting at index. A ClientException is logged and wrapped in FeedAcquisitionException.
    */
   @Override
   public PullAtomFeed getFeed(long index, String providerId)
         throws FeedAcquisitionException {
      final ProxyStrategy proxyStrategy = QsProxyStrategy.getInstance();
      final QueryDispatcher dispatcher =
            ServiceProxyFactory.getServiceObject(QueryDispatcher.class,
                  "QueryDispatcher", proxyStrategy);

      try {
         return dispatcher.getProviderFeed(
                  providerId,
                  index);
      } catch (ClientException e) {
         _logger.error("Failed to pull atom feed from QS: ", e);
         throw new FeedAcquisitionException("Getting PullAtomFeed from QS failed: ", e);
      }
   }

   /**
    * Fetches the provider's namespaces (possibly from the cache), then runs one metadata query per
    * namespace, directed at that provider, and combines the non-null schemas in namespace order. A
    * provider without namespaces gives an empty array, and query failures propagate.
    */
   @Override
   public CapabilityObjectSchema[] queryCapabilityMetadata(String vasaProviderUid)
                                                    throws QsQueryException {
      final String[] vasaProviderNamespaces = getVasaProviderNamespace(vasaProviderUid);
      Map<String, Object> options = new HashMap<String, Object>();
      // The options target the provider uid. For an enum that does not override it, toString()
      // equals name(), which the other option maps here use.
      options.put(QueryDispatcher.QueryOption.TARGET_SPECIFIC_UUID.toString(), vasaProviderUid);

      // a provider without a namespace has nothing to give
      if (vasaProviderNamespaces == null) {
         return new CapabilityObjectSchema[0];
      }
      List<CapabilityObjectSchema> queryResult = new ArrayList<CapabilityObjectSchema>();
      for (String nameSpace: vasaProviderNamespaces) {
         Object[] partialResult = QsQueryTemplate.queryWithOptions(
            "QueryProviderMetadata",
            new String[] { "VASA_VERSION", "VENDOR_NAMESPACE" },
            new String[] { VASA_VERSION_1_5, nameSpace },
            options,
            new SerializedObjectExtractor());
         // Each object is cast to CapabilityObjectSchema, and null entries are skipped. An object
         // of another type throws ClassCastException, which aborts the whole call.
         for (Object foundObject : partialResult) {
             CapabilityObjectSchema capabilityMetadata = (CapabilityObjectSchema)foundObject;
             if (capabilityMetadata != null) {
                 queryResult.add(capabilityMetadata);
             }
         }
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug("Found " + queryResult.size() + " schemas for provider " + vasaProviderUid);
      }
      return queryResult.toArray(new CapabilityObjectSchema[queryResult.size()]);
   }

   /**
    * Same per-namespace loop as queryCapabilityMetadata, using the profile query and casting each
    * object to CapabilityBasedProfile; null objects are skipped.
    */
   @Override
   public CapabilityBasedProfile[] queryCapabilityProfile(String vasaProviderUid)
                                                    throws QsQueryException {
      final String[] vasaProviderNamespaces = getVasaProviderNamespace(vasaProviderUid);
      Map<String, Object> options = new HashMap<String, Object>();
      options.put(QueryDispatcher.QueryOption.TARGET_SPECIFIC_UUID.toString(), vasaProviderUid);

      // a provider without a namespace has nothing to give
      if (vasaProviderNamespaces == null) {
         return new CapabilityBasedProfile[0];
      }
      List<CapabilityBasedProfile> queryResult = new ArrayList<CapabilityBasedProfile>();
      for (String nameSpace: vasaProviderNamespaces) {
         Object[] partialResult = QsQueryTemplate.queryWithOptions(
            "QueryProviderProfile",
            new String[] { "VASA_VERSION", "VENDOR_NAMESPACE" },
            new String[] { VASA_VERSION_1_5, nameSpace },
            options,
            new SerializedObjectExtractor());
         for (Object foundObject : partialResult) {
             CapabilityBasedProfile profile = (CapabilityBasedProfile)foundObject;
             if (profile != null) {
                 queryResult.add(profile);
             }
         }
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug("Found " + queryResult.size() + " profiles for provider " + vasaProviderUid);
      }
      return queryResult.toArray(new CapabilityBasedProfile[queryResult.size()]);
   }
   
   /**
    * Same per-namespace loop, using the default-profile query and casting each object to
    * DefaultCapabilityBasedProfile; no namespaces gives an empty array.
    */
   @Override
   public DefaultCapabilityBasedProfile[] queryDefaultCapabilityProfile(String vasaProviderUid)
                                                                throws QsQueryException {
      final String[] vasaProviderNamespaces = getVasaProviderNamespace(vasaProviderUid);
      Map<String, Object> options = new HashMap<String, Object>();
      options.put(QueryDispatcher.QueryOption.TARGET_SPECIFIC_UUID.toString(), vasaProviderUid);

      // a provider without a namespace has nothing to give
      if (vasaProviderNamespaces == null) {
         return new DefaultCapabilityBasedProfile[0];
      }
      List<DefaultCapabilityBasedProfile> queryResult = new ArrayList<DefaultCapabilityBasedProfile>();
      for (String nameSpace: vasaProviderNamespaces) {
         Object[] partialResult = QsQueryTemplate.queryWithOptions(
            "QueryDefaultProviderProfile",
            new String[] { "VASA_VERSION", "VENDOR_NAMESPACE" },
            new String[] { VASA_VERSION_1_5, nameSpace },
            options,
            new SerializedObjectExtractor());
         for (Object foundObject : partialResult) {
             DefaultCapabilityBasedProfile profile = (DefaultCapabilityBasedProfile)foundObject;
             if (profile != null) {
                queryResult.add(profile);
             }
         }
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug("Found " + queryResult.size() + " default profiles for provider " + vasaProviderUid);
      }
      return queryResult.toArray(new DefaultCapabilityBasedProfile[queryResult.size()]);
   }

   @Override
   public String[] queryVasaProviderForServerObjRef(final ServerObjectRef serverObjectRef) {
      return null;
   }

   /**
    * Reads the datastore URL and keeps the text after its last colon, without the trailing slash.
    * For example "x:abc/" has its last colon at index 1, and substring(2, 5) gives "abc".
    */
   @Override
   public String getDatastoreContainerId(String dsMoId) throws QsQueryException {
      String datastoreUrl = QsQueryTemplate.query(
            "QueryDatastoreUrl",
            new String[] { "DATASTORE_MOID", "VC_GUID" },
            new String[] { dsMoId, SpsConfiguration.getVcGuid() },
            _callbackFactory.getEntityPropertyGetter());
      if (datastoreUrl == null || datastoreUrl.length() == 0) {
         return null;
      }
      // A URL with no colon, or without a trailing slash, gives null instead of an id.
      if (datastoreUrl.lastIndexOf(":") == -1 || !datastoreUrl.endsWith("/")) {
         if (_logger.isDebugEnabled()) {
            _logger.debug("Can not find datastore url: " + datastoreUrl);
         }
         return null;
      }
      // Strip everything up to the last ":" and the trailing "/"
      return datastoreUrl.substring(datastoreUrl.lastIndexOf(":") + 1, datastoreUrl.length() - 1);
   }

   /**
    * Checks the VM home path once, with no sync-provider retry.
    */
   @Override
   public boolean isVMHomeOnObjectBasedStorage(ManagedObjectReference vmRef)
         throws QsQueryException {
      return isVMHomeOnObjectBasedStorageInt(vmRef, false);
   }

   /**
    * Same check as isVMHomeOnObjectBasedStorage, but the home-path lookup retries with
    * sync-provider options when the first result is empty.
    */
   @Override
   public boolean isVMHomeOnObjectBasedStorageWithRetry(ManagedObjectReference vmRef)
         throws QsQueryException {
      return isVMHomeOnObjectBasedStorageInt(vmRef, true);
   }

   /**
    * Builds a new map on each call with the product target, the VC guid target and SYNC_PROVIDER
    * set to true; the retry paths of the presence checks and of queryVMHomeDatastore pass it to
    * queryWithOptions.
    */
   private Map<String, Object> constructOptionsForSyncProvider() {
      final Map<String, Object> options = new HashMap<String, Object>();
      options.put(QueryDispatcher.QueryOption.TARGET_SPECIFIC_PRODUCT.name(), "vpx");
      options.put(QueryDispatcher.QueryOption.TARGET_SPECIFIC_UUID.name(), SpsConfiguration.getVcGuid());
      options.put(QueryDispatcherImpl.InternalOption.SYNC_PROVIDER.name(), true);
      return options;
   }

   /**
    * Maps a container id back to a datastore moid by taking the text between the prefix and the
    * last colon. For example "urn:vmomi:Datastore:ds-12:g" gives substring(20, 25), which is
    * "ds-12".
    */
   @Override
   public String getContainerDatastoreId(String containerId) throws QsQueryException {
      String result = QsQueryTemplate.query(
            "QueryDatastoreFromContainerId",
            new String[] { "CONTAINER_ID"},
            new String[] { containerId },
            _callbackFactory.getEntityPropertyGetter());
      if (result == null || result.length() == 0) {
         return null;
      }
      int moidEnd = result.lastIndexOf(":");
      // Results without the datastore prefix are logged as errors and give null.
      if (!result.startsWith(DATASTORE_QSID_PREFIX) ||
            (moidEnd <= 0)) {
         _logger.error("Invalid datastore qsid: "+ result);
         return null;
      }
      return result.substring(DATASTORE_QSID_PREFIX.length(), moidEnd);
   }
   
   /**
    * Returns the free space parsed as a long. An empty or non-numeric result gives 0, which
    * callers cannot tell apart from a datastore that really has no free space.
    */
   @Override
   public long getDatastoreFreeSpace(String dsMoId) throws QsQueryException {
      String result  = QsQueryTemplate.query(
            "QueryDatastoreFreeSpace",
            new String[] { "DATASTORE_MOID","VC_GUID"},
            new String[] { dsMoId, SpsConfiguration.getVcGuid() },
            _callbackFactory.getEntityPropertyGetter());
      if (result == null || result.length() == 0) {
         return 0;
      } else {
        try {
           return Long.valueOf(result);
        } catch (NumberFormatException ex) {
           _logger.error("Failed to fetch datastore free space: "+ result);
           return 0;
        }
      }
   }

   /**
    * Wraps each returned id string in a ProfileId, keeping the order. A null or empty result gives
    * null rather than an empty array.
    */
   @Override
   public ProfileId[] getAssociatedProfileForContainer(String containerId)
         throws QsQueryException {
      String[] result = QsQueryTemplate.query(
            "QueryProfileIdFromResourceId",
            new String[] { "VASA_VERSION", "RESOURCE_ID"},
            new String[] { VASA_VERSION_1_5, containerId},
            new ItemContentGetter());
            
      if (result == null || result.length == 0) {
         return null;
      }
      ProfileId[] profiles = new ProfileId[result.length];
      for (int i=0; i < result.length; i++) {
         profiles[i] = new ProfileId(result[i]);
      }
      return profiles;
   }

   /**
    * Looks resources up by the profile's unique id at VASA_VERSION_1_5. A null or empty result
    * gives null; otherwise the returned array itself has its entries rewritten in place.
    */
   @Override
   public String[] getAssociatedContainersForProfile(ProfileId profileId)
         throws QsQueryException {
      String[] result = QsQueryTemplate.query(
            "QueryResourceIdFromProfileId",
            new String[] { "VASA_VERSION", "PROFILE_ID"},
            new String[] { VASA_VERSION_1_5, profileId.getUniqueId()},
            new ItemContentGetter());
            
      if (result == null || result.length == 0) {
         return null;
      }
      // Remove leading vvol: from resourceIds
      for (int i=0; i < result.length; i++) {
         // For example "vvol:abc" becomes "abc"; ids without the prefix are left unchanged.
         if (result[i].startsWith(VVOL_PREFIX)) {
            result[i] = result[i].substring(VVOL_PREFIX.length());
         }
      }
      return result;      
   }
   /**
    * Maps each disk of the VM to its backing object. Each value is then prefixed with the VM moid
    * in place, for example "obj1" becomes "<moId>:obj1"; keys are not changed, and an empty result
    * gives null.
    */
   @Override
   public Map<String, String> getVMDiskBackingObject(final String moId)
         throws QsQueryException {
      String[] params = new String[] { moId, SpsConfiguration.getVcGuid() };
      Map<String, String> diskObjects = QsQueryTemplate.query(
            "QueryVMDiskObjects",
            new String[] {"VM_MOID", "VC_GUID" },
            params,
            new KeyValueGetter());
      if (diskObjects == null || diskObjects.size() == 0) {
         return null;
      }
      // Prefix each value with the vm moId
      for (Map.Entry<String, String>  entry: diskObjects.entrySet()) {
         // put on a key that is already present only replaces its value, so the entry set keeps
         // its size while it is being iterated.
         diskObjects.put(entry.getKey(), moId + ":" + entry.getValue());
      }
      return diskObjects;
   }

   /**
    * The params array lines up with the names VM_MOID, VC_GUID and DISK_KEY by position. Only the
    * first UUID is returned, and null means no UUID was found.
    */
   @Override
   public String getVirtualDiskUUID(String moId, String deviceKey)
                                                throws QsQueryException {
      String params[] = new String[3];
      params[0] = moId;
      params[1] = SpsConfiguration.getVcGuid();
      params[2] = deviceKey;
      String[] diskUUIDs = QsQueryTemplate.query(
                                          "QueryVirtualDiskUUID",
                                          new String[] {"VM_MOID", "VC_GUID", "DISK_KEY" },
                                          params,
                                          new ItemContentGetter());

      // null when the disk is not found
      return diskUUIDs.length > 0 ? diskUUIDs[0] : null;
   }
   
   /**
    * Returns the first UUID with surrounding whitespace trimmed; a null or empty result gives
    * null.
    */
   @Override
   public String queryVMHomeUuid(ManagedObjectReference vmRef) throws QsQueryException {
      String[] params = new String[] { vmRef.getValue(), SpsConfiguration.getVcGuid() };
      String[] results = QsQueryTemplate.query(
            "QueryVMHomeUUID",
            new String[] {"VM_MOID", "VC_GUID" },
            params,
            new ItemContentGetter());
      if (results != null && results.length > 0) {
         return results[0].trim();
      }
      return null;
   }

   /**
    * Returns true when the disk's datastore path contains either of the two object-storage path
    * fragments checked below. An empty or missing path gives false, and query failures propagate.
    */
   @Override
   public boolean isVirtualDiskOnObjectBasedStorage(ManagedObjectReference vmRef, String diskKey) throws QsQueryException {
      String[] params = new String[] { vmRef.getValue(), SpsConfiguration.getVcGuid(), diskKey };
      final String datastoreDsPath = QsQueryTemplate.query(
            "QueryVirtualDiskDatastoreURL",
            new String[] { "VM_MOID" , "VC_GUID" , "DISK_KEY" },
            params,
            _callbackFactory.getEntityPropertyGetter());
      if (datastoreDsPath != null && datastoreDsPath.length() > 0) {
         String datastoreDsPathTrimmed = datastoreDsPath.trim();
         if (_logger.isDebugEnabled()) _logger.debug("DSPATH IS : " + datastoreDsPathTrimmed);
         if (datastoreDsPathTrimmed != null && datastoreDsPathTrimmed.trim().length() > 0) {
            // For example "/vmfs/volumes/vvol:x/disk" contains "/vmfs/volumes/vvol" and gives
            // true; a path under any other volume gives false.
            return datastoreDsPathTrimmed.contains("/vmfs/volumes/vsan") || datastoreDsPathTrimmed.contains("/vmfs/volumes/vvol");
         }
      }
      return false;
   }

   /**
    * Returns the namespaces unchanged; when debug is on, each one is logged with the container id.
    */
   @Override
   public String[] getVendorNameSpace(String containerId) throws QsQueryException {
      final String[] namespaces = QsQueryTemplate.query(
            "QueryVendorNameSpaceForContainer",
            new String[] { "VASA_VERSION", "CONTAINER_ID"},
            new String[] { VASA_VERSION_1_5, containerId},
            _callbackFactory.getItemContentGetter());

      if (_logger.isDebugEnabled()) {
         for (String namespace : namespaces) {
            _logger.debug("Vendor namespace for container '" + containerId + "': '" + namespace + "'");
         }
      }
      return namespaces;
   }

   /**
    * Derives a container id from a datastore path: from the disk's datastore URL when diskKey is
    * not blank, otherwise from the VM home path (with sync-provider retry). A null refPath, or one
    * without a type, gives null.
    */
   @Override
   public String queryContainerId(ManagedObjectReference refPath, String diskKey) 
                                          throws QsQueryException {
      String vsanContainerId = null;
      if (refPath != null && refPath.getType() != null) {
         if  (diskKey != null && diskKey.trim().length() > 0) {
            // Disk branch: the path ends with a character that is dropped, so "/vmfs/volumes/abc/"
            // gives "abc". A missing URL is an error, not null.
            String vSourcePath = queryVirtualDiskOnDatastoreUrl(refPath, diskKey);
            if (vSourcePath == null) {
               throw new QsQueryException("No datastore URL for disk " + diskKey + " of " + refPath.getValue());
            }
            // Take the part after "volumes/" and drop the trailing character
            vsanContainerId = vSourcePath.substring(vSourcePath.indexOf(VOLUMES) + VOLUMES.length() + 1, vSourcePath.length() - 1);
         } else {
            // Home branch: nothing is dropped at the end, so "/vmfs/volumes/abc" gives "abc".
            // queryVMHomeDatastore throws unless exactly one path is found.
            String vSourcePath = queryVMHomeDatastore(refPath, true);
            vsanContainerId = vSourcePath.substring(vSourcePath.indexOf(VOLUMES) + VOLUMES.length() + 1, vSourcePath.length());
         }
      }

      if (vsanContainerId != null) {
         if (_logger.isDebugEnabled()) {
            _logger.debug("ContainerId is :" + vsanContainerId);
         }
         // replaceAll replaces every lowercase "vsan" in the id with "VSAN", not only a leading
         // one.
         vsanContainerId = vsanContainerId.replaceAll("vsan", "VSAN");
      }
      return vsanContainerId;
   }

   /**
    * Returns the single datastore URL property for one disk of the VM, identified by VM moid, VC
    * guid and disk key.
    */
   private String queryVirtualDiskOnDatastoreUrl(ManagedObjectReference vmRef, String diskKey) throws QsQueryException {
      return QsQueryTemplate.query(
            "QueryVirtualDiskDatastoreURL",
            new String[] { "VM_MOID" , "VC_GUID" , "DISK_KEY"},
            new String[] { vmRef.getValue(),  SpsConfiguration.getVcGuid(), diskKey },
            _callbackFactory.getEntityPropertyGetter());
   }

   /**
    * Returns a Datastore reference for the VM home. A null vmRef, or one without a type, gives
    * null; any result other than exactly one moid throws QsQueryException.
    */
   @Override
   public ManagedObjectReference queryVmHomeDatastore(ManagedObjectReference vmRef)
                                                throws QsQueryException {
      if (vmRef == null || vmRef.getType() == null) {
         return null;
      }

      String[] datastoreMoids = QsQueryTemplate.query(
            "QueryDatastoreMoForVmHome",
            new String[] {"VM_MOID", "VC_GUID" },
            new String[] { vmRef.getValue(), SpsConfiguration.getVcGuid() },
            _callbackFactory.getItemContentGetter());
      if (datastoreMoids == null || datastoreMoids.length != 1) {
         String errorMessage = "Invalid result for vm home-datastore mapping";
         _logger.error("[queryVmHomeDatastore] " + errorMessage);
         throw new QsQueryException(errorMessage);
      }
      return getDatastoreMo(datastoreMoids[0].trim());
   }
   
   /**
    * Same contract as queryVmHomeDatastore, narrowed to one disk. The names and values list
    * DISK_KEY before VC_GUID, and both arrays keep that same order, so they stay aligned.
    */
   @Override
   public ManagedObjectReference queryVmDiskDatastore(
                            ManagedObjectReference vmRef, String deviceKey)
                                           throws QsQueryException {
      if (vmRef == null || vmRef.getType() == null || deviceKey == null || deviceKey.trim().length() <= 0) {
         return null;
      }
      String[] datastoreMoids = QsQueryTemplate.query(
      "QueryDatastoreMoForDisk",
      new String[] {"VM_MOID", "DISK_KEY", "VC_GUID" },
      new String[] { vmRef.getValue(), deviceKey, SpsConfiguration.getVcGuid() },
       _callbackFactory.getItemContentGetter());
      if (datastoreMoids == null || datastoreMoids.length != 1) {
         String errorMessage = "Invalid result for disk-datastore mapping";
         _logger.error("[queryVmDiskDatastore] " + errorMessage);
         throw new QsQueryException(errorMessage);
      }
      return getDatastoreMo(datastoreMoids[0].trim());
   }

   /**
    * Quotes each profile id and joins them with commas, so {"a", "b"} gives "'a','b'" (in set
    * iteration order). An empty set sends an empty string. The query uses the PBM server guid and
    * PBM provider options, not the SPS configuration.
    */
   @Override
   public Map<String, String> queryGenerationId(final Set<String> profileIds) throws QsQueryException {
      StringBuilder builder = new StringBuilder();
      for (String profileId : profileIds) {
         builder.append("'").append(profileId).append("'").append(",");
      }

      // delete the last comma
      int endIndex = builder.length();
      if (endIndex > 0) {
         // Removes the comma after the last id; the length check keeps deleteCharAt from running
         // on an empty builder.
         builder.deleteCharAt(endIndex - 1);
      }
      return QsQueryTemplate.queryWithOptions(
            "QueryGenerationId", 
            new String[] {"PROFILES", "VC_GUID"}, 
            new String[] { builder.toString(), PBMUtils.getServerGuid() },
            QsUtils.buildQueryOptions("PBM", PBMUtils.getCapabilityBasedProviderid()),
            new KeyValueGetter());
   }
   
   /**
    * Builds a Datastore reference from a bare moid, with no query; it is used by the two datastore
    * lookups above.
    */
   private ManagedObjectReference getDatastoreMo(String id) {
      final ManagedObjectReference moRef = new ManagedObjectReference();
      moRef.setType("Datastore");
      moRef.setValue(id);
      return moRef;
   }
   
   /**
    * Builds the datastore qs id and returns its type property. Despite the throws clause, a
    * QsQueryException is logged and gives null.
    */
   @Override
   public String getDatastoreType(String dsMoId) throws QsQueryException {
      String dsQsId =  String.format("urn:vmomi:Datastore:%s:%s", dsMoId,
            SpsConfiguration.getVcGuid());
      try {
         return QsQueryTemplate.query(
                 "GetDatastoreType",
                 new String[] { "DATASTORE-QS-ID" },
                 new String[] { dsQsId },
                 _callbackFactory.getEntityPropertyGetter());
      } catch (QsQueryException e) {
         _logger.error("Getting datastore type failed: ", e);
         return null;
      }
   }   
   
   /**
    * True when the single VM home path contains either object-storage path fragment. A null or
    * blank path gives false, and the path lookup throws unless it finds exactly one path.
    */
   private boolean isVMHomeOnObjectBasedStorageInt(final ManagedObjectReference vmRef, boolean retry) 
                                       throws QsQueryException {
      String datastoreDsPath = queryVMHomeDatastore(vmRef, retry);
      if (datastoreDsPath != null && datastoreDsPath.trim().length() > 0) {
         // if home is an object - assuming vsan or vvol for now and return true.
         return datastoreDsPath.contains("/vmfs/volumes/vsan") ||
                          datastoreDsPath.contains("/vmfs/volumes/vvol"); 
       }
       return false;      
   }
   
   /**
    * A null vmRef, or one without a value, gives null. An empty result is queried again with
    * sync-provider options only when retry is set; after that, anything other than exactly one
    * path throws QsQueryException.
    */
   private String queryVMHomeDatastore(final ManagedObjectReference vmRef, boolean retry) 
                                       throws QsQueryException {
      if (vmRef == null || vmRef.getValue() == null) {
         return null;
      }
      
      String[] params = new String[] { vmRef.getValue(), SpsConfiguration.getVcGuid() };
      String[] datastoreDsPaths = QsQueryTemplate.query(
            "QueryVmHomeDatastorePath",
            new String[] {"VM_MOID", "VC_GUID" },
            params,
            _callbackFactory.getItemContentGetter());
      
      if (datastoreDsPaths == null || datastoreDsPaths.length == 0) {
         // Retry by enabling sync_provider on the query
         if (retry) {
            if (_logger.isDebugEnabled()) {
               _logger.debug("[queryVMHomeDatastore] returned null for vm:" + vmRef + 
               ". Retrying by enabling sync_provider.");
            }
            datastoreDsPaths = QsQueryTemplate.queryWithOptions(
                  "QueryVmHomeDatastorePath",
                  new String[] {"VM_MOID", "VC_GUID" },
                  params, constructOptionsForSyncProvider(),
                  _callbackFactory.getItemContentGetter());
            if (_logger.isDebugEnabled()) {
              _logger.debug("[queryVMHomeDatastore] completed for vm:" + vmRef);
            }
         }
      }

      // With retry off, an empty first result also ends here and throws, since it does not hold
      // exactly one path.
      if (datastoreDsPaths == null || datastoreDsPaths.length != 1) {
         String errorMessage = "Invalid result for vm home-datastore path " + datastoreDsPaths;
         _logger.error("[queryVMHomeDatastore] " + errorMessage);
         throw new QsQueryException(errorMessage);
      }
      return datastoreDsPaths[0];
   }


   /**
    * Returns the first root folder name. A QsQueryException is logged, and both failure and an
    * empty result give null.
    */
   @Override
   public String getVCRootFolderName() throws QsQueryException {
      String[] rootFolderNames = null;
      try{
         rootFolderNames = QsQueryTemplate.query(
            "GetVCRootFolderName",
            new String[] {},
            new String[] {},
            _callbackFactory.getItemContentGetter());
     } catch (QsQueryException e) {
         _logger.error("getVCRootFolderName failed with exception ", e);
     }
     if (rootFolderNames != null && rootFolderNames.length > 0) {
        return rootFolderNames[0];
     }
     return null;
   }
}
