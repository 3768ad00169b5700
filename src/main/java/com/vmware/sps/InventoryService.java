package com.vmware.sps;

import com.vmware.sps.datastore.StorageCapabilityInfo;
import com.vmware.sps.fault.FeedAcquisitionException;
import com.vmware.sps.fault.PersistenceException;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.fault.RemoveException;
import com.vmware.sps.profile.StorageProfile;
import com.vmware.sps.profile.StorageProfileData;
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
import com.vmware.vim.query.core.provider.pull.PullAtomFeed;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Inventory lookups and persistence used by SPS. Most query methods declare QsQueryException; the
 * boolean validity checks and profile lookups declare no checked exception.
 */
public interface InventoryService {
   /*
    * VASA Version 1.0 Constant
    */
   public final static String VASA_VERSION_1_0 = "1.0";
   /*
    * VASA Version 1.5 Constant
    */
   public final static String VASA_VERSION_1_5 = "1.5";

   /**
    * Kept as a string like the 1.0 and 1.5 constants, matching the String returned by
    * getVasaProviderVersion.
    */
   public final static String VASA_VERSION_2_0 = "2.0";

   boolean vmHasSpbmLicense(ManagedObjectReference vm) throws QsQueryException;

   String[] getVasaSystemCapabilityWithProvider( String supportedProfile, String providerId)
         throws QsQueryException;

   String[] getAllVasaProvider() throws QsQueryException;

   String[] getVasaProviderNamespace(String vasaUrl) throws QsQueryException;

   void removeVasaProviderNamespace(String namespace);

   /**
    * Returns an array, so a provider may report more than one value.
    */
   String[] getVasaProviderLastSyncTime(String providerId) throws QsQueryException;

   String getVasaProviderVersion(String namespace) throws QsQueryException;

   /**
    * check whether the specified datastore is present on VC or not
    *
    * @param datastoreMOref
    * @return true if datastore is present on VC false otherwise
    */
   boolean isDatastorePresent(ManagedObjectReference datastoreMOref);

   /**
    * check whether the specified storage Pod is present on VC or not
    *
    * @param storagePodMoRef
    * @return true if storage Pod is present on VC false otherwise
    */
   boolean isStoragePodPresent(ManagedObjectReference storagePodMoRef);

   /**
    * check custom label percent encoded or not
    *
    * @param encodedLabel
    * @return true if label is percent encoded custom label false otherwise
    */
   boolean isCustomLabelPresent(String encodedLabel);

   /**
    * @param systemLabels
    * @return true if labels are SBPM System labels false otherwise
    */
   boolean isSystemLabelPresent(String systemLabels);

   /**
    * @param virtualMachineRef
    * @return true if VirtualMachine is valid false otherwise
    */
   boolean isValidVirtualMachineWithRetry(ManagedObjectReference virtualMachineRef);

   /**
    * @param virtualMachineRef
    * @return true if VirtualMachine is valid false otherwise
    */
   boolean isValidVirtualMachine(ManagedObjectReference virtualMachineRef);

   /**
    * @param virtualMachineDisk
    * @return true if VirtualMachineDisk is present in SBPM false otherwise
    */
   boolean isValidVirtualMachineDisk(VirtualMachineDisk virtualMachineDisk);

   /**
    * @param virtualMachineRef
    * @param virtualMachineDiskId
    * @return true if VirtualMachineDisk is present in SBPM false otherwise
    */
   boolean isValidVirtualMachineDiskWithRetry(String virtualMachineRef, String virtualMachineDiskId);

   /**
    * @param virtualMachineRef
    * @param virtualMachineDiskId
    * @return true if VirtualMachineDisk is present in SBPM false otherwise
    */
   boolean isValidVirtualMachineDisk(String virtualMachineRef, String virtualMachineDiskId);

   /**
    * @param profileId
    * @return true if profile is present in SBPM false otherwise
    */
   boolean isValidStorageProfile(String profileId);

   /**
    * Returns the stored StorageProfileData for one id; the overload below takes an AdapterServer
    * and returns a StorageProfile instead.
    */
   StorageProfileData getStorageProfile(String profileId);

   StorageProfile getStorageProfile(AdapterServer adapterServer, String profileId);

   StorageProfileData[] getAllStorageProfile();

   /**
    * The VM and VM-disk lookups take the AdapterServer the same way as the two-argument
    * getStorageProfile.
    */
   StorageProfile getStorageProfileForVM(AdapterServer adapterServer,
                                         ManagedObjectReference virtualMachineRef);

   StorageProfile getStorageProfileForVMDisk(AdapterServer adapterServer,
                                             VirtualMachineDisk virtualMachineDisk);

   /**
    * Per-datastore custom and system capability queries; the no-argument forms below take no
    * datastore.
    */
   StorageCapabilityInfo[] queryDatastoreCustomCapability(ManagedObjectReference datastore)
         throws QsQueryException;

   StorageCapabilityInfo[] queryDatastoreSystemCapability(ManagedObjectReference datastore)
         throws QsQueryException;

   StorageCapabilityInfo[] queryCustomCapability() throws QsQueryException;

   /*
    * Queries Database for all dynamic system capability
    */
   StorageCapabilityInfo[] querySystemCapability() throws QsQueryException;

   /*
    * @param - systemCapability
    * Queries for capabilities with name systemCapability
    */
   StorageCapabilityInfo querySystemCapability(String systemCapability) throws QsQueryException;

   /*
    * Queries for datastore with Pod's NAS backing pool Id
    */
   ManagedObjectReference[] queryDatastoresForPod(ManagedObjectReference storagePod)
         throws QsQueryException;

   /*
    * @param - systemDefinedName, namespace
    * Queries for datastore with system defined name
    */
   ManagedObjectReference[] queryDatastoresWithSysName(String systemDefinedName, String namespace)
         throws QsQueryException;

   /**
    * Declares no checked exception, so callers get no QsQueryException from a failed update.
    */
   void updateStorageCapability(StorageLabelCapability.Information info, ManagedObjectReference sourceMor,
         String namespace);

   /**
    * Compliance results are looked up by profile id, and the rollup result by VM id.
    */
   ComplianceResultImpl queryComplianceResult(String profileID);

   ComplianceResultForVmDiskImpl queryComplianceResultForVmDisk(String profileID);

   RollupComplianceResultImpl queryRollupComplianceResultForVM(String vmId);

   /**
    * Takes VM references as an array and returns the disks as a list.
    */
   List<VirtualMachineDiskImpl> queryVmDisk(ManagedObjectReference[] vmMors);

   String getDiskKey(ManagedObjectReference vm, VirtualDiskMarkerImpl virtualDiskMarker);

   ManagedObjectReference[] getAllVM();

   ManagedObjectReference[] getAllStoragePod();

   ManagedObjectReference[] getAllDatastore();

   String getSystemLabelCapabilityForVM(ManagedObjectReference vmMoRef);

   String getCustomLabelCapabilityForVM(ManagedObjectReference vmMoRef);

   String getSystemLabelCapabilityForVMDisk(VirtualMachineDisk virtualMachineDisk);

   String getCustomLabelCapabilityForVMDisk(VirtualMachineDisk virtualMachineDisk);

   /**
    * Stores an object under entityId; the String variant takes content already in string form.
    * removeEntity uses the same entityId.
    */
   public void persistEntity(Object pbmEntity, String entityId, String pbmName)
         throws PersistenceException;

   public void persistEntityAsString(String pbmEntity, String entityId, String pbmName)
         throws PersistenceException;

   public void removeEntity(String entityId) throws RemoveException;

   /**
    * The feed starts from the given version; the capacity is passed as a string.
    */
   PullAtomFeed getFeed(long version, String feedCapacity) throws FeedAcquisitionException;

   CapabilityObjectSchema[] queryCapabilityMetadata(String namespace) throws QsQueryException;

   CapabilityBasedProfile[] queryCapabilityProfile(String namespace) throws QsQueryException;

   DefaultCapabilityBasedProfile[] queryDefaultCapabilityProfile(String namespace)
         throws QsQueryException;

   String[] queryVasaProviderForServerObjRef(ServerObjectRef entity);

   String getDatastoreContainerId(String datastoreId) throws QsQueryException;

   String getContainerDatastoreId(String containerId) throws QsQueryException;

   /**
    * Free space is returned as a long.
    */
   long getDatastoreFreeSpace(String datastoreId) throws QsQueryException;

   ProfileId[] getAssociatedProfileForContainer(String containerId) throws QsQueryException;

   String[] getAssociatedContainersForProfile(ProfileId profileId) throws QsQueryException;

   /**
    * Returns the disk's backing-object data as string-to-string pairs.
    */
   Map<String, String> getVMDiskBackingObject(String diskId) throws QsQueryException;

   String getVirtualDiskUUID(String backingObjId, String namespace) throws QsQueryException;

   String queryVMHomeUuid(ManagedObjectReference ref) throws QsQueryException;

   /**
    * Pairs with isVMHomeOnObjectBasedStorage, like the other WithRetry variants.
    */
   boolean isVMHomeOnObjectBasedStorageWithRetry(ManagedObjectReference vmRef)
         throws QsQueryException;

   boolean isVMHomeOnObjectBasedStorage(ManagedObjectReference vmRef) throws QsQueryException;

   boolean isVirtualDiskOnObjectBasedStorage(ManagedObjectReference vmRef, String diskname)
         throws QsQueryException;

   String[] getVendorNameSpace(String namespace) throws QsQueryException;

   String queryContainerId(ManagedObjectReference vmRef, String volumeId) throws QsQueryException;

   ManagedObjectReference queryVmHomeDatastore(ManagedObjectReference vmRef)
         throws QsQueryException;

   ManagedObjectReference queryVmDiskDatastore(ManagedObjectReference vmRef, String diskId)
         throws QsQueryException;

   /**
    * Takes a Set, so each container id is queried once; the result maps container ids to strings.
    */
   Map<String, String> queryGenerationId(Set<String> containerIds) throws QsQueryException;

   String getDatastoreType(String dsHubId) throws QsQueryException;

   String getVCRootFolderName() throws QsQueryException;
}
