package com.vmware.sps.profile;

import com.vmware.sps.InventoryService;
import com.vmware.sps.VmLocks;
import com.vmware.sps.compliance.ConfigSpecValidator;
import com.vmware.sps.compliance.Validator;
import com.vmware.sps.compliance.VmDiskValidator;
import com.vmware.sps.compliance.VmValidator;
import com.vmware.sps.datastore.DatastoreCapabilityData;
import com.vmware.sps.datastore.StorageCapabilityService;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.binding.impl.sps.profile.StorageProfile_Impl;
import com.vmware.vim.binding.impl.sps.profile.VirtualMachineDiskImpl;
import com.vmware.vim.binding.impl.vim.profile.ApplyProfileImpl;
import com.vmware.vim.binding.impl.vim.profile.ComplianceResultImpl;
import com.vmware.vim.binding.impl.vim.profile.PolicyImpl;
import com.vmware.vim.binding.impl.vim.profile.PolicyOptionImpl;
import com.vmware.vim.binding.impl.vim.profile.Profile_Impl;
import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.sps.profile.VirtualMachineDisk;
import com.vmware.vim.binding.vim.profile.ComplianceResult;
import com.vmware.vim.binding.vim.profile.Profile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StorageProfileImpl extends ManagedObjectBase implements StorageProfile  {
    private static final Log _logger = LogFactory.getLog(StorageProfileImpl.class);

    private StorageProfileData          _profileInfo;
    private StorageProfileManagerImpl   _parent;
    private AdapterServer               _adapterServer;
    private VmValidator                 _vmValidator;
    private ConfigSpecValidator         _configSpecValidator;
    private Validator                   _vmDiskValidator;
    private boolean                     _isDeleted;

    private InventoryService            _inventoryService;
    private StorageCapabilityService    _capabilityService;
    private ComplianceManager           _complianceManager;


    /**
     * Profile create constructor
     */
    public StorageProfileImpl(AdapterServer         adapterServer,
                              ComplianceManager     complianceManager,
                              StorageProfileManagerImpl manager,
                              InventoryService      inventoryService,
                              StorageCapabilityService    capabilityService,
                              Profile_Impl.CreateSpecImpl createSpec,
                              String                moId)
    {
        super(moId, com.vmware.sps.util.SpsConfiguration.getServerGuid());
        this._adapterServer = adapterServer;
        this._complianceManager = complianceManager;
        this._inventoryService = inventoryService;
        this._capabilityService = capabilityService;

        _profileInfo = new StorageProfileData();

        //   CreateSpec -> configInfo
        _profileInfo.setConfigInfoImpl(new StorageProfile_Impl.ConfigInfoImpl());
        _profileInfo.getConfigInfoImpl().setStorageProfile(this._getRef());
        _profileInfo.getConfigInfoImpl().setName(createSpec.getName());
        _profileInfo.getConfigInfoImpl().setAnnotation(createSpec.getAnnotation());
        _profileInfo.getConfigInfoImpl().setEnabled(true);

        if (((StorageProfile_Impl.LabelConfigSpecImpl)createSpec).getSystemLabel() != null) {
            _profileInfo.setSystemLabel(((StorageProfile_Impl.LabelConfigSpecImpl)createSpec).getSystemLabel());
        }
        if (((StorageProfile_Impl.LabelConfigSpecImpl)createSpec).getCustomLabel() != null) {
            _profileInfo.setCustomLabel(((StorageProfile_Impl.LabelConfigSpecImpl)createSpec).getCustomLabel());
        }

        // Set the events for created and last modified
        _profileInfo.setCreatedTime(Calendar.getInstance());
        _profileInfo.setModifiedTime(Calendar.getInstance());

        _profileInfo.setAllVM(new ArrayList<>());
        _profileInfo.setAllDisk(new ArrayList<>());
        updateApplyProfile(createSpec.getName());

        _parent = manager;

        initValidator(_profileInfo);

        _isDeleted = false;
    }

    /**
     * Profile Import constructor
     */
    public StorageProfileImpl(AdapterServer        adapterServer,
                              ComplianceManager    complianceManager,
                              StorageProfileManagerImpl manager,
                              InventoryService     inventoryService,
                              StorageCapabilityService    capabilityService,
                              StorageProfileData   profileInfo,
                              String                moId)
    {
        super(moId, com.vmware.sps.util.SpsConfiguration.getServerGuid());
        this._adapterServer          = adapterServer;
        this._complianceManager      = complianceManager;
        this._inventoryService       = inventoryService;
        this._capabilityService      = capabilityService;

        this._profileInfo            = profileInfo;
        updateApplyProfile(_profileInfo.getConfigInfoImpl().getName());
        this._profileInfo.setCreatedTime(Calendar.getInstance());
        this._profileInfo.setModifiedTime(Calendar.getInstance());

        _parent = manager;

        initValidator(_profileInfo);
        _isDeleted  = false;
    }

    private void initValidator(StorageProfileData profileInfo)
    {
        _vmValidator        = new VmValidator(_inventoryService);
        _configSpecValidator  = new ConfigSpecValidator(profileInfo.getConfigInfoImpl().getName(),
                                                        _inventoryService);
        _vmDiskValidator    = new VmDiskValidator(_inventoryService);
    }

    /**
     * Caller must hold the VM lock; the rollup is updated before the disk is added, and no
     * duplicate check is made here, so callers filter existing disks first.
     */
    private void associateVirtualDiskInt(VirtualMachineDiskImpl disk)
    {
        assert (Thread.holdsLock(VmLocks.getLock(disk.getVm())));
        _complianceManager.updateRollupOnAssociate(_getRef(), disk.getVm(), disk);
        _profileInfo.getAllDisk().add(disk);
    }

    /**
     * Associates one or more VM disks to this Profile, implicitly dissociating
     * the disks from their old containing profile before associating them to
     * this profile.
     * @param vmdisks [in] input VmDisks to merge to the specified Storage Profile
     * @param result [in] next task to call after finishing the operations in this method
     */
    @Override
    public void associateVirtualDisk(VirtualMachineDisk[] vmdisks, Future result)
    {
        if(_logger.isDebugEnabled())
            _logger.debug("BEGIN associateVirtualDisk: disks = " + vmdisks);

        /** validate if Profile Driven Storage license is present for the disks **/
        _complianceManager.checkDisksLicense(vmdisks);

        // The profile monitor is held across validation, move and persist, so a concurrent
        // destroyInt cannot interleave; the deleted check must come after taking it.
        synchronized (this) {
            if (_isDeleted) {
                _logger.error("associateVirtualDisk: the profile has been destroyed" + _getRef());
                throw new ManagedObjectNotFound(_getRef());
            }

            // Validate input component
            for (VirtualMachineDisk disk: vmdisks) {
                // One invalid disk aborts the whole call before any disk is moved; the validator
                // completes the future itself, so result.set() is not reached.
                if(!_vmDiskValidator.isValidParam(disk, result)) {
                    _logger.error("associateVirtualDisk invalid disk param: " + disk);
                    return;
                }
            }

            // profiles whose documents need to be persisted afterwards
            List<StorageProfileImpl> profilesToBeUpdated = new ArrayList<StorageProfileImpl>();
            // This profile is always persisted, even when every disk was skipped as already
            // present.
            profilesToBeUpdated.add(this);
            for (VirtualMachineDisk item : vmdisks) {
                // Is provided disk already contained in profile
                if (checkVirtualMachineDiskExist(item)) {
                    _logger.warn("checkVMDiskExist returned true, so skipping");
                    continue;
                }
                // Lock order is profile monitor, then the VM lock, then the other profile's list;
                // the other profile's monitor is not taken here.
                synchronized (VmLocks.getLock(item.getVm())) {
                    VirtualMachineDiskImpl disk = (VirtualMachineDiskImpl)item;
                    // A disk belongs to at most one profile: it is removed from its previous
                    // holder before being added here, and that holder's document is persisted too.
                    StorageProfileImpl associatedProfile = _parent.findAssociatedProfileForDiskInMemory(disk);
                    if (associatedProfile != null) {
                        associatedProfile.dissociateVirtualDiskInt(disk);
                        profilesToBeUpdated.add(associatedProfile);
                    }

                    associateVirtualDiskInt(disk);
                }
            }

            // Persisting happens once per touched profile after all moves, so a mid-loop exception
            // leaves memory changed and nothing written.
            for (StorageProfileImpl spi : profilesToBeUpdated) {
            	spi.updateStorageProfileDocument();
            }
        }
        // The log message and result.set() run outside the monitor, after persistence has been
        // attempted; persistence errors are only logged, so the future still completes.
        _logger.debug("Updated document for AssociateVirtualDisk");
        result.set();

        if(_logger.isDebugEnabled()) {
            _logger.debug("DONE associateVirtualDisk");
        }
    }

    /**
     * This method should be called when holding the vm lock
     * @param vmdisk [in] input VmDisk to dissociate from the Profile
     */
    private void dissociateVirtualDiskInt(VirtualMachineDiskImpl vmdisk)
    {
        assert(Thread.holdsLock(VmLocks.getLock(vmdisk.getVm())));
        boolean removed = false;
        // The list's own monitor guards iteration against readers such as
        // checkVirtualMachineDiskExist, which lock only the list.
        synchronized(_profileInfo.getAllDisk()) {
            Iterator<?> iter = _profileInfo.getAllDisk().iterator();
            while (iter.hasNext()) {
                VirtualMachineDiskImpl disk = (VirtualMachineDiskImpl)iter.next();
                if (disk.getVm().getValue().equals(vmdisk.getVm().getValue()) &&
                     disk.getDiskKey() == vmdisk.getDiskKey()) {
                    iter.remove();
                    removed = true;
                    _logger.debug("Removed the record");
                    break;
                }
            }
        }
        // The rollup is touched only when an entry was actually removed, so dissociating an
        // unknown disk is a no-op apart from persisting.
        if (removed) {
            _complianceManager.updateRollupOnDissociate(_getRef(), vmdisk.getVm(), vmdisk);
        }
    }
    
    /**
     * Dissociates one or more VM disks from this Profile. 
     * @param vmdisks [in] input VmDisks to dissociate from the Profile
     * @param result [out] next task to call after finishing the operations in this method
     */
    @Override
    public void dissociateVirtualDisk(VirtualMachineDisk[] vmdisks, Future result)
    {
        if(_logger.isDebugEnabled()) {
            _logger.debug("BEGIN dissociateVirtualDisk: disks = " + vmdisks);
        }

        // The client-facing path always checks the license and keeps compliance results.
        dissociateVirtualDisk(vmdisks, true);

        result.set();

        if(_logger.isDebugEnabled()) {
            _logger.debug("DONE dissociateVirtualDisk");
        }
    }

    /**
     * @param vmdisks the disks to dissociate, or null for all associated disks
     * @param getLicense - flag indicating if the disks' license should be checked
     */
    public void dissociateVirtualDisk(VirtualMachineDisk[] vmdisks, boolean getLicense) {
        dissociateVirtualDisk(vmdisks, getLicense, false);
    }

    /**
     * A null disks array means every currently associated disk; destroyInt relies on this with the
     * license check off.
     */
    @Override
    public void dissociateVirtualDisk(VirtualMachineDisk[] disks, boolean getLicense, boolean deleteCompRes)
    {
        if (getLicense) {
            _complianceManager.checkDisksLicense(disks);
        }

        synchronized (this) {
            if (_isDeleted) {
                _logger.error("dissociateVirtualDisk: the profile has been destroyed"
                              + _getRef());
                throw new ManagedObjectNotFound(_getRef());
            }

            // The snapshot array is taken under the profile monitor, so removals in the loop do
            // not disturb the iteration.
            disks = (disks == null) ? _profileInfo.getAllDiskAsArray() : disks;
            for (VirtualMachineDisk item : disks) {
                synchronized (VmLocks.getLock(item.getVm())) {
                    VirtualMachineDiskImpl disk = (VirtualMachineDiskImpl)item;
                    dissociateVirtualDiskInt(disk);
                    // Compliance results are deleted only when asked, and even for disks that were
                    // not in this profile.
                    if (deleteCompRes) {
                        _complianceManager.deleteStorageComplianceResultForVMDisk(disk.getVm(), this, disk);
                    }
                }
            }
            // Persisting runs even when nothing was removed.
            updateStorageProfileDocument();
        }
    }

    @Override
    public VirtualMachineDiskImpl[] queryAssociatedDisk()
    {
        return _profileInfo.getAllDiskAsArray();
    }

    public void getAssociatedDisk(Future<VirtualMachineDisk[]> result)
    {
        result.set(queryAssociatedDisk());
    }

    /**
     * Query the virtual machine disks associated with this profile.
     * @param result [out] next task to call after finishing the operations in this method
     */
    public void queryAssociatedDisk(Future<VirtualMachineDisk[]> result) 
    {
        if(_logger.isDebugEnabled())
            _logger.debug("BEGIN queryAssociatedDisk");

        getAssociatedDisk(result);

        if(_logger.isDebugEnabled()) 
            _logger.debug("DONE queryAssociatedDisk: result = " + result);
    }


    /**
     * Returns a subset of Datastores that match this profile.
     * @param datastores [in] the initial set of datastores to check for match
     * @param result [out] next task to call after finishing the operations in this method
     */
    public void queryMatchingDatastore(ManagedObjectReference[] datastores, Future<ManagedObjectReference[]> result)
    {
        if(_logger.isDebugEnabled())
            _logger.debug("BEGIN queryMatchingDatastore: datastore = " + datastores);

        // A null or empty input means match against every datastore in the inventory.
        if(datastores == null || datastores.length == 0) {
            datastores = _inventoryService.getAllDatastore();
        }

        List<ManagedObjectReference> matchingList = new ArrayList<ManagedObjectReference>();

        DatastoreCapabilityData datastoreCapabilities[] = _capabilityService.fetchDatastoreCapability(datastores);
        // A null capability array completes the future with null rather than an empty array.
        if (datastoreCapabilities == null) {
            result.set(null);
            _logger.error("queryMatchingDatastore: can not find any datastore capabilities.");
            return;
        }
        // A datastore is added at most once per label kind: a match on both a system and a custom
        // label adds it twice, so duplicates are possible.
        for (int i=0; i<datastoreCapabilities.length; i++) {
            String[] systemLabels = _profileInfo.getSystemLabel();
            // Null label arrays mean no matching on that kind; with both null the result is empty.
            if (systemLabels != null) {
                for (int j=0; j<systemLabels.length; j++) {
                    if (systemLabels[j].equals(datastoreCapabilities[i].getSystemLabel())) {
                        matchingList.add(datastoreCapabilities[i].getDatastore());
                        break;
                    }
                }
            }
            String[] customLabels = _profileInfo.getCustomLabel();
            if (customLabels != null) {
                for (int j=0; j<customLabels.length; j++) {
                    if (customLabels[j].equals(datastoreCapabilities[i].getCustomLabel())) {
                        matchingList.add(datastoreCapabilities[i].getDatastore());
                        break;
                    }
                }
            }
        }

        ManagedObjectReference[] matchingDatastore = new ManagedObjectReference[matchingList.size()];
        matchingList.toArray(matchingDatastore);

        result.set(matchingDatastore);

        if(_logger.isDebugEnabled()) {
            _logger.debug("DONE queryMatchingDatastore: result = " + matchingDatastore);
        }
    }

    /**
     * Returns a subset of Storage Pods that match this profile.
     */
    public void queryMatchingStoragePod(ManagedObjectReference[] pods, Future<ManagedObjectReference[]> result)
    {
        if(_logger.isDebugEnabled())
            _logger.debug("BEGIN queryMatchingStoragePod: pod = " + pods);

        // Unlike queryMatchingDatastore, an empty inventory completes the future with null here.
        if(pods == null || pods.length == 0) {
            pods = _inventoryService.getAllStoragePod();
            if (pods == null || pods.length == 0) {
                result.set(null);
                _logger.error("queryMatchingStoragePod: found no storage pad.");
                return;
            }
        }

        List<ManagedObjectReference> matchingList = new ArrayList<ManagedObjectReference>();

        // There is no null check on the capability array here, unlike the datastore path.
        DatastoreCapabilityData datastoreCapabilities[] = _capabilityService.fetchStoragePodCapability(pods);
        for (int i=0; i<datastoreCapabilities.length; i++) {
            String[] systemLabels = _profileInfo.getSystemLabel();
            if (systemLabels != null) {
                for (int j=0; j<systemLabels.length; j++) {
                    if (systemLabels[j].equals(datastoreCapabilities[i].getSystemLabel())) {
                        // The reference added comes from getDatastore() on the pod capability
                        // entry.
                        matchingList.add(datastoreCapabilities[i].getDatastore());
                        break;
                    }
                }
            }
            String[] customLabels = _profileInfo.getCustomLabel();
            if (customLabels != null) {
                for (int j=0; j<customLabels.length; j++) {
                    if (customLabels[j].equals(datastoreCapabilities[i].getCustomLabel())) {
                        matchingList.add(datastoreCapabilities[i].getDatastore());
                        break;
                    }
                }
            }
        }

        ManagedObjectReference[] matchingPods = new ManagedObjectReference[matchingList.size()];
        matchingList.toArray(matchingPods);

        result.set(matchingPods);

        if(_logger.isDebugEnabled()) {
            _logger.debug("DONE queryMatchingStoragePod: pods = " + matchingPods);
        }
    }

    /**
     * Update the configuration for this Storage Profile.
     * @param spec [in] spec:ConfigSpec - the update configuration spec
     * @param result [out] next task to call after finishing the operations in this method
     */
    public void update(com.vmware.vim.binding.sps.profile.StorageProfile.ConfigSpec spec, Future result)
    {
        if (_logger.isDebugEnabled()) {
            _logger.debug("BEGIN update: spec = " + spec);
        }

        /** validate profile update create config spec **/
        if (!_configSpecValidator.isValidParam(spec, result)) {
            _logger.error("update: invalid parameter.");
            return;
        }

        // Specs that are not label specs pass validation but change nothing and never complete the
        // future.
        if (spec instanceof com.vmware.vim.binding.sps.profile.StorageProfile.LabelConfigSpec) {
            /** update config info for profile **/
            if (_profileInfo.getConfigInfoImpl().getName().equals(spec.getName()) == false) {
                _profileInfo.getConfigInfoImpl().setName(spec.getName());
                _configSpecValidator.setSpecName(spec.getName());
            }
            _profileInfo.getConfigInfoImpl().setAnnotation(spec.getAnnotation());
            // Both label arrays are replaced outright; a null in the spec clears that kind, unlike
            // the constructor, which keeps unset labels null.
            _profileInfo.setSystemLabel(((com.vmware.vim.binding.sps.profile.StorageProfile.LabelConfigSpec)spec).getSystemLabel());
            _profileInfo.setCustomLabel(((com.vmware.vim.binding.sps.profile.StorageProfile.LabelConfigSpec)spec).getCustomLabel());
            // The apply profile is derived from name and labels, so it must be rebuilt after both
            // are set and before persisting.
            updateApplyProfile(_profileInfo.getConfigInfoImpl().getName());

            updateStorageProfileDocument();
            result.set();
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("DONE update");
        }
    }

    /**
     * This method should be called when holding the vm lock
     * @param vm [in] input VM to add to the Profile
     */
    private void associateEntityInt(ManagedObjectReference vm)
    {
        assert (Thread.holdsLock(VmLocks.getLock(vm)));
        _complianceManager.updateRollupOnAssociate(_getRef(), vm, null);

        _profileInfo.getAllVM().add(vm);
    }

    /**
     * @param vms [in] VMs to associate with the profile
     */
    @Override
    public void associateEntities(ManagedObjectReference[] vms)
    {
        /** check if Profile Driven license is present for the VMs **/
        _complianceManager.checkVmsLicense(vms);

        synchronized (this) {
            if (_isDeleted) {
                _logger.error("associateEntities: the profile has been destroyed" + _getRef());
                throw new ManagedObjectNotFound(_getRef());
            }

            // Validate input components

            for (ManagedObjectReference vm: vms) {
                // The boolean result is ignored; an invalid VM is rejected only if the validator
                // throws.
                _vmValidator.isValidParam(vm);
            }

            // profiles whose documents need to be persisted afterwards
            List<StorageProfileImpl> profilesToBeUpdated = new ArrayList<StorageProfileImpl>();
            // This profile is always persisted, even if all VMs were skipped.
            profilesToBeUpdated.add(this);

            for (ManagedObjectReference item : vms) {
                // Is provided vm's already contained in profile
                if (checkVirtualMachineExist(item)) {
                    _logger.warn("AssociateEntity: VirtualMachine already present");
                    continue;
                }
                synchronized (VmLocks.getLock(item)) {
                    // A VM belongs to at most one profile: it is removed from its previous holder,
                    // whose document is persisted as well.
                    StorageProfileImpl associatedProfile = _parent.findAssociatedProfileInMemory(item);
                    if (associatedProfile != null) {
                        associatedProfile.dissociateEntityInt(item);
                        profilesToBeUpdated.add(associatedProfile);
                    }

                    associateEntityInt(item);
                }
            }

            for(StorageProfileImpl spi : profilesToBeUpdated) {
                spi.updateStorageProfileDocument();
            }
        }
        _logger.debug("Updated document for AssociateEntities");
    }

    /**
     * Associates one or more virtual machines to this Profile, implicitly dissociating the virtual machines from their
     * old containing profile before associating them to this profile.
     * @param vms [in] VMs to associate with the profile
     * @param result [out] next task to call after finishing the operations in this method
     */
    public void associateEntities(ManagedObjectReference[] vms,  Future result)
    {        
        if(_logger.isDebugEnabled())
            _logger.debug("BEGIN associateEntities: vms = " + vms);
        
        // Only InvalidArgument is routed into the future; other faults such as
        // ManagedObjectNotFound propagate to the caller.
        try {            
            associateEntities(vms);
            result.set();
        } catch (InvalidArgument e) {
            _logger.error(e);
            result.setException(e);
        }
        if(_logger.isDebugEnabled())
            _logger.debug("DONE associateEntities");
    }

    /**
     * Associate with Storage VM objects
     * @param vms [in] VMs to associate with the profile
     * @param result [out] next task to call after finishing the operations in this method
     */
    public void associateStorageEntities(ManagedObjectReference[] vms,  Future result)
    {
        if(_logger.isDebugEnabled()) {
            _logger.debug("BEGIN associateStorageEntities: vms = " + vms);
        }

        associateEntities(vms, result);

        if(_logger.isDebugEnabled()) {
            _logger.debug("DONE associateStorageEntities: result = " + result);
        }
    }

    /**
     * Returns the configuration information that contains the name, description, last update time and last updated by information.
     * @param result [out] configInfo:ProfileConfigInfo - the ProfileConfigInfo data object that reflects this Profile
     */
    public void queryConfigInfo(Future<com.vmware.vim.binding.sps.profile.StorageProfile.ConfigInfo> result)
    {
        result.set(_profileInfo.getConfigInfoImpl());
    }


    @Override
    public StorageProfile_Impl.ConfigInfoImpl getConfig()
    {
        return _profileInfo.getConfigInfoImpl();
    }

    public void getConfig(Future<com.vmware.vim.binding.vim.profile.Profile.ConfigInfo> result)
    {
        result.set(getConfig());
    }

    /**
     * Returns the name of this profile.
     * @param result [out] the profile name
     */
    public void queryName(Future<String> result)
    {
        result.set(_profileInfo.getConfigInfoImpl().getName());
    }

    /**
     * Returns the configuration information that contains the name, description, last update time and last updated by information.
     * @param result [out] configInfo:ProfileConfigInfo - the ProfileConfigInfo data object that reflects this Profile
     */
    public void queryStorageProfileConfig(Future<com.vmware.vim.binding.sps.profile.StorageProfile.ConfigInfo> result)
    {
        result.set(_profileInfo.getConfigInfoImpl());
    }

    /**
     * Returns the time when this profile was created.
     * @param result [out] next task to call after finishing the operations in this method
     */
    public void queryCreatedTime(Future<Calendar> result)
    {
        result.set(_profileInfo.getCreatedTime());
    }

    /**
     * Returns the time when this profile was last modified.
     * @param result [out] next task to call after finishing the operations in this method
     */
    public void queryModifiedTime(Future<Calendar> result)
    {
        result.set(_profileInfo.getModifiedTime());
    }

    @Override
    public ManagedObjectReference[] getEntity()
    {
        return _profileInfo.getAllVMAsArray();
    }

    public void getEntity(Future<ManagedObjectReference[]> result)
    {
        result.set(getEntity());
    }

    public void queryEntity(Future<ManagedObjectReference[]> result)
    {
        result.set(getEntity());
     }

    /**
     * Not supported; always fails with InvalidArgument.
     */
    public ManagedObjectReference checkCompliance(ManagedObjectReference[] vms) {
        throw new InvalidArgument("vm");
    }

    /**
     * Not supported; always completes with an InvalidArgument exception.
     * @param vms [in] the entities to check
     * @param result [out] next task to call after finishing the operations in this method
     */
    public void checkCompliance(ManagedObjectReference[] vms, Future<ManagedObjectReference> result)
    {
        result.setException(new InvalidArgument("vm"));
    }

    /**
     * Check compliance for all or some of the associated Virtual Machines.
     * @param vms [in] (Optional) the vms to check compliance of, assuming that the given vms are associated to the specific storage profile. All associated vms to the storage profile are checked by default.
     * @param result [out] next task to call after finishing the operations in this method
     */
    public void checkStorageProfileCompliance(ManagedObjectReference[] vms, Future<ComplianceResult[]> result)
    {
        if (_logger.isDebugEnabled()) {
            _logger.debug("BEGIN checkStorageProfileCompliance: vm = " + vms);
        }

        if (vms == null || vms.length == 0) {
            vms = _profileInfo.getAllVMAsArray();
        }

        List<ComplianceResultImpl> resultList = new ArrayList<ComplianceResultImpl>();

        for (int i=0; i<vms.length; i++) {
            // Each reference's server GUID is overwritten in place, changing the caller's array,
            // or the shared snapshot array.
            vms[i].setServerGuid(SpsConfiguration.getVcGuid());

            /**** validate picked vm first ****/
            if(!_vmValidator.isValidParam(vms[i], result)) {
                _logger.error("checkStorageProfileCompliance invalid param: " + vms[i]);
                return;
            }

            ComplianceResultImpl complianceResult = _complianceManager.checkComplianceForVirtualMachine(this, vms[i]);
            if (complianceResult != null) {
                resultList.add(complianceResult);
            }
        }

        // With no results the future receives null, not an empty array.
        ComplianceResultImpl[] complianceResults = null;
        if (resultList.size() != 0) {
            complianceResults = new ComplianceResultImpl[resultList.size()];
            resultList.toArray(complianceResults);

            /*********************** update compliance result for profile ********************/
            for (int i=0; i<complianceResults.length; i++) {
                _complianceManager.updateStorageComplianceResultForVM(complianceResults[i]);
            }
        }

        result.set(complianceResults);

        if(_logger.isDebugEnabled()) {
            _logger.debug("DONE checkStorageProfileCompliance: result = " + result);
        }
    }

    /**
     * This method is used to destroy the object representing the profile.
     */
    public void destroy()
    {
        if (_logger.isDebugEnabled()) {
            _logger.debug("BEGIN destroy");
        }

        // A profile with a manager is removed through it; only an orphan is torn down directly.
        if (_parent != null) {
            _parent.removeStorageProfile(this);
        } else {
            destroyInt();
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("DONE destroy");
        }
    }

    /**
     * Idempotent: a second call returns at once. Any exception is logged and swallowed, leaving
     * _isDeleted false so a retry tears down again.
     */
    public void destroyInt()
    {
        try {
            synchronized(this) {
                if (_isDeleted) {
                    return;
                }
                // Unlink entities
                dissociateEntities(null, false);

                // Unlink Virtual Disks
                dissociateVirtualDisk(null, false);
                
                // The URI must match the id used by updateStorageProfileDocument so the same
                // inventory entry is removed.
                String uri = "urn:vmomi:" + _getRef().getType() + ":" + _getRef().getValue() + ":" + SpsConfiguration.getServerGuid();
                _adapterServer.unregisterManagedObject(_adapterServer.lookupManagedObject(_getRef().getValue()));
                _inventoryService.removeEntity(uri);
                // Set last so the dissociate calls above do not throw ManagedObjectNotFound.
                _isDeleted = true;
             }
        } catch(Exception ex) {
            _logger.error("Could not unregister the Profile object: ", ex);
        }        
    }

    /**
     * Caution : This will Delete the Profile.
     * @param result [out] next task to call after finishing the operations in this method
     */
    public void destroy(Future result)
    {
        destroy();
        result.set();
    }

    public void destroyStorageProfile(Future result)
    {
        if (_logger.isDebugEnabled()) {
            _logger.debug("BEGIN destroyStorageProfile");
        }

        destroy(result);

        if (_logger.isDebugEnabled()) {
            _logger.debug("DONE destroyStorageProfile");
        }
    }

    /**
     * This method should be called when holding the vm lock
     * @param vm [in] input VM to remove to the Profile
     */
    private void dissociateEntityInt(ManagedObjectReference vm)
    {
        assert(Thread.holdsLock(VmLocks.getLock(vm)));
        boolean removed = false;
        synchronized(_profileInfo.getAllVM()) {
            Iterator<?> iter = _profileInfo.getAllVM().iterator();
            while (iter.hasNext()) {
                ManagedObjectReference vmref = (ManagedObjectReference)iter.next();
                if (vmref.getValue().equals(vm.getValue())) {
                    iter.remove();
                    removed = true;
                    _logger.debug("Removed the record");
                    break;
                }
            }
        }
        if (removed) {
            _complianceManager.updateRollupOnDissociate(_getRef(), vm, null);
        }
    }
    
    @Override
    public void dissociateEntities(ManagedObjectReference[] vms, boolean getLicense)
    {
        if (getLicense) {
            _complianceManager.checkVmsLicense(vms);
        }

        synchronized (this) {
            if (_isDeleted) {
                _logger.error("dissociateEntities: the profile has been destroyed" + _getRef());
                throw new ManagedObjectNotFound(_getRef());
            }

            // A null vms array means every associated VM, snapshotted under the profile monitor.
            vms = (vms == null) ? _profileInfo.getAllVMAsArray() : vms;
            for (ManagedObjectReference item : vms) {
                synchronized (VmLocks.getLock(item)) {
                    dissociateEntityInt(item);
                }
            }
            updateStorageProfileDocument();
        }
    }

    @Override
    public void dissociateEntities(ManagedObjectReference[] vms)
    {
        dissociateEntities(vms, true);
    }

    /**
     * Dissociates one or more VMs from this Profile.
     * @param vms [in] input VMs to dissociate from the Profile
     * @param result [out] next task to call after finishing the operations in this method
     */
    public void dissociateEntities(ManagedObjectReference[] vms, Future result)
    {        
        if(_logger.isDebugEnabled())
            _logger.debug("BEGIN dissociateEntities: vms = " + vms);

        dissociateEntities(vms, true);
        
        result.set();
        
        if(_logger.isDebugEnabled())
            _logger.debug("DONE dissociateEntities: result = " + result);
    }

    public void dissociateStorageEntities(ManagedObjectReference[] vms, Future result)
    {
        if(_logger.isDebugEnabled())
            _logger.debug("BEGIN dissociateStorageEntities: vms = " + vms);

        dissociateEntities(vms, result);

        if(_logger.isDebugEnabled()) 
            _logger.debug("DONE dissociateStorageEntities: result = " + result);
    }

    /**
     * Exports this profile as a XML string
     */
    public String exportProfile() {
        // Returns null on any serialization failure instead of throwing.
        try {            
            return StorageProfileHelperImpl.serializeStorageProfile(_profileInfo);
        } catch (Exception e) {
            _logger.error("Export Profile failed with exception: ", e);
        }
        return null;
    }

    public void exportProfile(Future<String> result)
    {
        result.set(exportProfile());
    }

    /**
         * Returns the overall status of this profile in terms of compliance.
         */
        public String getComplianceStatus()
        {
            // Returns a fixed placeholder string, not a computed status.
            return new String("complianceStatus");
        }
    
        public void getComplianceStatus(Future<String> result)
        {
            result.set(getComplianceStatus());
        }
    
        public Calendar getCreatedTime()
        {
            return _profileInfo.getCreatedTime();
        }
    
        public void getCreatedTime(Future<Calendar> result)
        {
            result.set(getCreatedTime());
        }
    
        public Profile.Description getDescription()
        {
            return new Profile_Impl.DescriptionImpl();
        }
    
        public void getDescription(Future<Profile.Description> result)
        {
            result.set(getDescription());
        }
    
        public Calendar getModifiedTime()
        {
            return _profileInfo.getModifiedTime();
        }
    
        public void getModifiedTime(Future<Calendar> result)
        {
            result.set(_profileInfo.getModifiedTime());
        }
    
        public String getName()
        {
            return _profileInfo.getConfigInfoImpl().getName();
        }
    
        public void getName(Future<String> result)
        {
            result.set(_profileInfo.getConfigInfoImpl().getName());
        }
    
        public Profile.Description retrieveDescription()
        {
            return getDescription();
        }
    
        public void retrieveDescription(Future<Profile.Description> result)
        {
            result.set(getDescription());
        }

        public void queryComplianceStatus(Future<String> result)
        {
            // Completes with an empty string, not the value from getComplianceStatus().
            result.set(new String());
        }

        @Override
        public StorageProfileData getProfileData()
        {
            return _profileInfo;
        }
        
        /**
         * persists the serialized profile as the storage profile document in the inventory; it
         * locks the profile data, not the profile, since a profile persists other profiles'
         * documents while it holds its own monitor
         **/
        private void updateStorageProfileDocument()
        {
            synchronized (_profileInfo) {
                try {
                    String serializedProfile = StorageProfileHelperImpl.serializeStorageProfile(_profileInfo);
                    // The id is urn:vmomi:type:value:serverGuid, e.g. a ref of type StorageProfile
                    // with value p-1 gives "urn:vmomi:StorageProfile:p-1:" followed by the GUID.
                    String id = "urn:vmomi:" + _getRef().getType() + ":" + _getRef().getValue() + ":" + SpsConfiguration.getServerGuid();
        		
                    _inventoryService.persistEntityAsString(serializedProfile, "StorageProfile", id);
                    if(_logger.isDebugEnabled()) {
                        _logger.debug("serializeProfile in updateStorageProfileDoc is: " + serializedProfile);
                        _logger.debug("id in updateStorageProfileDoc is: " + id);
                        _logger.debug("Updated the Content");
                    }
                } catch(Exception ex) {
                    _logger.error("Exception while updating StorageProfileDocument: ", ex);
                }
    }
        }

        /**
         * Reads the labels from _profileInfo, so the labels must be set before calling; the
         * constructors and update follow this order.
         */
        private void updateApplyProfile(String name)
        {
            ApplyProfileImpl applyProfile = new ApplyProfileImpl();
            applyProfile.setEnabled(true);
            applyProfile.setProfileTypeName(name);
            PolicyImpl[] policyArray = new PolicyImpl[1];
            policyArray[0] = new PolicyImpl();
            policyArray[0].setId("AggregateLabelOption");
            PolicyOptionImpl policyOptionImpl =  new PolicyOptionImpl();
            policyOptionImpl.setId("AggregateLabelOption");
            // With no labels the single policy option carries no parameters at all.
            if (_profileInfo.getSystemLabel() == null && _profileInfo.getCustomLabel() == null) {
                policyArray[0].setPolicyOption(policyOptionImpl);
                applyProfile.setPolicy(policyArray);
                _profileInfo.getConfigInfoImpl().setProfile(applyProfile);
                return;
            }

            // Up to two parameters: systemLabel first, then customLabel, each holding the whole
            // label array.
            List<KeyAnyValueImpl> parameterList = new ArrayList<KeyAnyValueImpl>();
            if (_profileInfo.getSystemLabel() != null) {
                KeyAnyValueImpl kaValueImpl = new KeyAnyValueImpl();
                kaValueImpl.setKey("systemLabel");
                kaValueImpl.setValue(_profileInfo.getSystemLabel());
                parameterList.add(kaValueImpl);
            }
            if (_profileInfo.getCustomLabel() != null) {
                KeyAnyValueImpl kaValueImpl = new KeyAnyValueImpl();
                kaValueImpl.setKey("customLabel");
                kaValueImpl.setValue(_profileInfo.getCustomLabel());
                parameterList.add(kaValueImpl);
            }

            KeyAnyValueImpl[] parasImpl = new KeyAnyValueImpl[parameterList.size()];
            parameterList.toArray(parasImpl);
            policyOptionImpl.setParameter(parasImpl);
            policyArray[0].setPolicyOption(policyOptionImpl);
            applyProfile.setPolicy(policyArray);

            _profileInfo.getConfigInfoImpl().setProfile(applyProfile);
        }

        /**
         * The result is an attribute fragment, e.g. VM value vm-1 gives
         * xlink:href="urn:vmomi:VirtualMachine:vm-1:" followed by the VC GUID and a closing quote.
         */
        public static String getVirtualMachineQsId(ManagedObjectReference vm)
        {
            String qsPrefix = "xlink:href=\"urn:vmomi:VirtualMachine:";
            String qsPostFix = String.format("%s:%s\"", vm.getValue(), SpsConfiguration.getVcGuid());
            return (qsPrefix + qsPostFix);
        }
        
        /**
         * Compares moref values only, not types or server GUIDs.
         */
        public boolean checkVirtualMachineExist(ManagedObjectReference vm)
        {
            synchronized(_profileInfo.getAllVM()) {
                for (Object entry : _profileInfo.getAllVM()) {
                    ManagedObjectReference vmref = (ManagedObjectReference) entry;
                    if (vmref.getValue().equals(vm.getValue())) {
                        return true;
                    }
                }
            }    
            return false;
        }
        
        /**
         * A disk is identified by its VM's moref value plus its disk key.
         */
        public boolean checkVirtualMachineDiskExist(VirtualMachineDisk disk)
        {
            synchronized(_profileInfo.getAllDisk()) {
                for (Object entry : _profileInfo.getAllDisk()) {
                    VirtualMachineDiskImpl vmDisk = (VirtualMachineDiskImpl) entry;
                    if (vmDisk.getVm().getValue().equals(disk.getVm().getValue()) && vmDisk.getDiskKey() == disk.getDiskKey()) {
                        return true;
                    }
                }
            }
            return false;
       }

       /**
        * Call this api in case where entities have been already verified for capability check and are mapped to Storage Profile
        * @param vms [in] input VM List.
        */
       @Override
       public void associateEntitiesWithoutValidation(ManagedObjectReference[] vms)
       {
           for (ManagedObjectReference item : vms) {
               // Is provided vm's already contained in profile
               if (checkVirtualMachineExist(item)) {
                   _logger.warn("AssociateEntitityWithoutValidation: VirtualMachine already present");
                   continue;
               }

               synchronized (VmLocks.getLock(item)) {
                       associateEntityInt(item);
               }
           }   
           updateStorageProfileDocument();
       }
}
