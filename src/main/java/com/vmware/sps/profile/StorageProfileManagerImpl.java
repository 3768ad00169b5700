package com.vmware.sps.profile;

import com.vmware.sps.InventoryService;
import com.vmware.sps.compliance.ConfigSpecValidator;
import com.vmware.sps.compliance.Validator;
import com.vmware.sps.datastore.StorageCapabilityService;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.binding.impl.sps.profile.VirtualMachineDiskImpl;
import com.vmware.vim.binding.impl.vim.profile.Profile_Impl;
import com.vmware.vim.binding.sps.profile.ProfileManager;
import com.vmware.vim.binding.vim.profile.Profile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * Storage profile manager: creates storage profiles, brings the stored ones back at start and
 * keeps the live ones. It registers itself with the adapter server in spsInit.
 */
public class StorageProfileManagerImpl implements ProfileManager {
   /**
    * This is the root every storage profile is persisted under, with its urn as the key.
    */
   private static final String STORAGE_PROFILE_ROOT = "StorageProfile";

   private ManagedObjectReference _moRef; // of the singleton manager
   private AdapterServer _adapterServer;
   private ComplianceManager _complianceManager;
   private InventoryService _inventoryService;
   private StorageCapabilityService _capabilityService;
   /**
    * Set in spsInit, so createProfile depends on spsInit having run first.
    */
   private Validator<Profile.CreateSpec> _configSpecValidator;

   /**
    * The live profiles by moId. The profiles call back into the lookups below while they hold
    * their own monitor and a VM lock, so the map is read without any manager lock.
    */
   private final Map<String, StorageProfileImpl> _profiles =
         new ConcurrentHashMap<String, StorageProfileImpl>();

   private static final Log _logger = LogFactory
         .getLog(StorageProfileManagerImpl.class);

   @Required
   public void setAdapterServer(AdapterServer adapterServer) {
      _adapterServer = adapterServer;
   }

   @Required
   public void setComplianceManager(ComplianceManager complianceManager) {
      _complianceManager = complianceManager;
   }

   @Required
   public void setInventoryService(InventoryService inventoryService) {
      _inventoryService = inventoryService;
   }

   @Required
   public void setStorageCapabilityService(StorageCapabilityService capabilityService) {
      _capabilityService = capabilityService;
   }

   /**
    * Registers the manager only; the stored profiles are loaded by initializeService, because
    * the query service is not connected yet when Spring runs this.
    */
   public void spsInit() throws Exception {
      _moRef = new ManagedObjectReference();
      _moRef.setType(VmodlTypeMap.Factory.getTypeMap()
            .getDynamicVmodlType(this).getWsdlName());
      // The value is fixed because there is one manager per server.
      _moRef.setValue("StorageProfileManager");
      _adapterServer.registerManagedObject(this);

      // No name is exempt from the duplicate check on create.
      _configSpecValidator = new ConfigSpecValidator(null, _inventoryService);
   }

   public void destroy() {
   }

   /**
    * Brings every stored profile back under its stored moId and registers it. A profile that
    * cannot be rebuilt is logged and skipped.
    */
   public void initializeService() {
      StorageProfileData[] profiles = _inventoryService.getAllStorageProfile();
      // Null means the read failed. An empty array means no profiles are stored, and the loop does
      // nothing.
      if (profiles == null) {
         _logger.error("initializeService: the stored storage profiles could not be read");
         return;
      }

      for (StorageProfileData profileData : profiles) {
         try {
            StorageProfileImpl profile =
                  new StorageProfileImpl(_adapterServer, _complianceManager, this,
                        _inventoryService, _capabilityService, profileData,
                        profileData.getMoId());

            // The profile is registered before it is put in the map, so a failed registration
            // leaves the map untouched.
            _adapterServer.registerManagedObject(profile);
            _profiles.put(profileData.getMoId(), profile);
            if (_logger.isInfoEnabled()) {
               _logger.info("Loaded StorageProfile: '"
                     + profileData.getConfigInfoImpl().getName() + "'");
            }
         } catch (Exception e) {
            _logger.error("Loading StorageProfile " + profileData.getMoId()
                  + " failed with exception: ", e);
         }
      }
   }

   /**
    * Creates a storage profile from a label spec. Creates run one at a time, so two with the same
    * name cannot both pass the duplicate check before the first one is stored.
    */
   @Override
   public synchronized void createProfile(Profile.CreateSpec spec,
         Future<ManagedObjectReference> result)
   {
      if (_logger.isDebugEnabled()) {
         _logger.debug("BEGIN createProfile: spec = " + spec);
      }

      // An invalid spec returns here; the validator has set the fault on result.
      if (!_configSpecValidator.isValidParam(spec, result)) {
         _logger.error("createProfile invalid spec: " + spec);
         return;
      }

      // The moId is derived from a fresh uppercased random UUID, so it does not depend on the
      // spec's name.
      String moId = StorageProfileHelperImpl.generateMoId(
            UUID.randomUUID().toString().toUpperCase());

      StorageProfileImpl profile =
            new StorageProfileImpl(_adapterServer, _complianceManager, this,
                  _inventoryService, _capabilityService,
                  (Profile_Impl.CreateSpecImpl) spec, moId);

      // From here the profile is live even if persisting fails below. That profile would then be
      // missing after a restart.
      _adapterServer.registerManagedObject(profile);
      _profiles.put(moId, profile);
      if (_logger.isInfoEnabled()) {
         _logger.info("Added StorageProfile: '" + spec.getName() + "'");
      }

      // persist the profile under the same id the profile itself writes its changes to
      try {
         // This builds "urn:vmomi:<type>:<value>:<server guid>", for example with type and value
         // taken from the new profile's reference.
         String urn =
               "urn:vmomi:" + profile._getRef().getType() + ":"
                     + profile._getRef().getValue() + ":"
                     + SpsConfiguration.getServerGuid();
         _inventoryService.persistEntityAsString(
               StorageProfileHelperImpl.serializeStorageProfile(profile.getProfileData()),
               STORAGE_PROFILE_ROOT, urn);
      } catch (Exception e) {
         _logger.error("Persisting StorageProfile '" + spec.getName()
               + "' failed with exception: ", e);
      }

      // The reference is returned even when persisting failed.
      result.set(profile._getRef());

      if (_logger.isDebugEnabled()) {
         _logger.debug("DONE createProfile: result = " + profile._getRef());
      }
   }

   @Override
   public ManagedObjectReference[] getProfile() {
      // This is a snapshot of the concurrent map, so a create or remove running at the same time
      // may or may not show.
      List<ManagedObjectReference> refs = new ArrayList<ManagedObjectReference>();
      for (StorageProfileImpl profile : _profiles.values()) {
         refs.add(profile._getRef());
      }
      return refs.toArray(new ManagedObjectReference[refs.size()]);
   }

   /**
    * The live profile that holds the VM, or null. Called with the caller's profile monitor and
    * the VM lock held, so it takes no other profile's monitor.
    */
   public StorageProfileImpl findAssociatedProfileInMemory(ManagedObjectReference vm) {
      // The first match in map order is returned. If a VM were held by two profiles, which one
      // comes back is not fixed.
      for (StorageProfileImpl profile : _profiles.values()) {
         if (profile.checkVirtualMachineExist(vm)) {
            return profile;
         }
      }
      return null;
   }

   /**
    * The live profile that holds the disk (VM value and disk key), or null. Same locking as
    * findAssociatedProfileInMemory.
    */
   public StorageProfileImpl findAssociatedProfileForDiskInMemory(VirtualMachineDiskImpl disk) {
      for (StorageProfileImpl profile : _profiles.values()) {
         if (profile.checkVirtualMachineDiskExist(disk)) {
            return profile;
         }
      }
      return null;
   }

   /**
    * Drops the profile from the live ones, then tears it down; destroyInt takes the profile
    * monitor and VM locks, so no manager lock is held around it.
    */
   public void removeStorageProfile(StorageProfileImpl profile) {
      // The profile leaves the map first, so lookups stop finding it before its teardown starts.
      _profiles.remove(profile._getRef().getValue());
      profile.destroyInt();
   }

   @Override
   public ManagedObjectReference _getRef() {
      return _moRef;
   }
}
