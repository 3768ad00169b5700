/*
 * Keeps an in-memory cache of capability-based profiles and default capability profiles, loaded
 * per storage provider from the inventory service, and serves them through the profile-provider
 * calls. addProvider fills the cache according to the provider's VASA version: version 1.0 builds
 * one profile per system label, while 1.5 and 2.0 copy the profiles the inventory service returns.
 * Per-provider id lists record which cached ids belong to each provider, so removeProvider can
 * drop them again. All reads and writes of the maps and the legacy set synchronize on this object.
 * The inventory, storage and PBM services are injected through setters and are used without null
 * checks, so each must be set before the calls that need it.
 */
package com.vmware.sps.pbm.impl;

import com.vmware.sps.InventoryService;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.pbm.PBMProfileFactory;
import com.vmware.sps.pbm.PBMService;
import com.vmware.sps.pbm.StorageService;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.DefaultCapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProvider;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * ProfileProvider implementation
 * 
 */

public class ProfileProviderImpl implements ProfileProvider, PBMProfileFactory {
	private static Log _logger = LogFactory.getLog(ProfileProviderImpl.class);
	/**
	 * String form of the storage resource type, used both to validate incoming resource types and
	 * to stamp every profile built from a system label.
	 */
	private static final String STORAGE_RESOURCE_TYPE = ResourceTypeEnum.STORAGE
			.toString();
	private static final String RESOURCE_PROFILE_CATEGORY = CapabilityBasedProfile.ProfileCategoryEnum.RESOURCE
			.toString();
	/**
	 * Joins namespace and label name into a profile id; for example namespace "ns" and label
	 * "gold" give "ns:gold".
	 */
	public static final String NS_SEPARATOR = ":";
	public static final String PROVIDER_AUTHOR = "Profile-Driven Storage Management";
	public static final String PROFILE_TYPE_ID = "CapabilityBased";
	/**
	 * Generation id given to every profile built from a system label.
	 */
	public static final long INIT_GENERATION_ID = 0;

	private InventoryService _inventoryService;
	private AdapterServer _adapterServer;
	private StorageService _storageService;
	private PBMService _pbmService;

	// in-memory cached Profiles
	private HashMap<String, CapabilityBasedProfile> _profileMap = new HashMap<String, CapabilityBasedProfile>();
	/**
	 * Default profiles keyed by unique id; only 1.5 and 2.0 providers fill it, and
	 * fetchDefaultProfile searches it by container id.
	 */
	private HashMap<String, DefaultCapabilityBasedProfile> _defaultProfileMap = new HashMap<String, DefaultCapabilityBasedProfile>();
	/**
	 * Provider id to the ids of its regular profiles; removeProvider uses these ids to clear
	 * _profileMap, and queryAtomFeedQsProviderIds reports the keys.
	 */
	private HashMap<String, String[]> _providerProfileIdMap;
	/**
	 * Provider id to the ids of its default profiles, cleared by removeProvider in the same way.
	 */
	private HashMap<String, String[]> _providerDefaultProfileIdMap;

	/**
	 * Ids of profiles built from VASA 1.0 system labels; entries are removed with their provider.
	 */
	private HashSet<String> _legacyProfileSet;

	// Accepted vvol types
	private static ArrayList<String> vvolTypeList = new ArrayList<String>();

	static {
		// Filled once when the class loads and only read afterwards; fetchDefaultProfile compares
		// requested types against these exact names, case-sensitively.
		vvolTypeList.add(ServerObjectRef.VvolType.Config.toString());
		vvolTypeList.add(ServerObjectRef.VvolType.Data.toString());
		vvolTypeList.add(ServerObjectRef.VvolType.Swap.toString());
	}

	/**
	 * The two profile maps are created at their declarations; the constructor creates only the
	 * per-provider maps and the legacy set.
	 */
	public ProfileProviderImpl() {
		_providerProfileIdMap = new HashMap<String, String[]>();
		_providerDefaultProfileIdMap = new HashMap<String, String[]>();
		_legacyProfileSet = new HashSet<String>();
	}

	/**
	 * The four setters store collaborators as given, with no null check.
	 */
	public void setInventoryService(InventoryService service) {
		_inventoryService = service;
	}

	public void setAdapterServer(AdapterServer server) {
		_adapterServer = server;
	}

	public void setStorageService(StorageService service) {
		_storageService = service;
	}

	public void setPbmService(PBMService service) {
		_pbmService = service;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.vmware.vim.binding.pbm.profile.provider.ProfileProvider#fetchProfile
	 * (com.vmware.vim.binding.pbm.profile.ResourceType, java.lang.String,
	 * com.vmware.vim.vmomi.core.Future)
	 */
	@Override
	public void fetchProfile(ResourceType resourceType, String category,
			Future<ProfileId[]> resultFuture) throws InvalidArgument {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Calling fetchProfile");
		}
		// A null resource type, or one whose type string is null, counts as storage; any other
		// type string fails with InvalidArgument.
		if (resourceType != null && resourceType.getResourceType() != null
				&& !resourceType.getResourceType().equals(
						STORAGE_RESOURCE_TYPE)) {
			_logger.warn("Only storage resource type is supported.");
			throw new InvalidArgument("resourceType");
		}
		List<ProfileId> profileIdList = new ArrayList<ProfileId>();
		// A null category means every category; any category other than the resource category
		// yields an empty array rather than an error.
		if (category == null || category.equals(RESOURCE_PROFILE_CATEGORY)) {
			Set<String> profileIdStrSet;
			Set<String> defaultProfileIdStrSet;
			// Check for profile profiles
			synchronized (this) {
				// The ids are copied under the lock, so a concurrent add or remove cannot disturb
				// the loops below.
				profileIdStrSet = new HashSet<String>(_profileMap.keySet());
				defaultProfileIdStrSet = new HashSet<String>(_defaultProfileMap.keySet());
			}
			// Regular ids come first, then default ids; order within each group follows HashSet
			// iteration and is not stable between calls.
			for (String prfId : profileIdStrSet) {
				ProfileId profileId = new ProfileId(prfId);
				profileIdList.add(profileId);
			}
			for (String dprfId : defaultProfileIdStrSet) {
				ProfileId profileId = new ProfileId(dprfId);
				profileIdList.add(profileId);
			}
		}
		ProfileId[] profileIds = profileIdList.toArray(new ProfileId[0]);
		// The result goes to the future; the method itself returns nothing.
		resultFuture.set(profileIds);
	}

	@Override
	public void fetchContentAsString(ProfileId profileId,
			PlacementHub placementHub, Future<String> resultFuture) {
		// The profile comes from the PBM service through PBMUtil, not from _profileMap.
		CapabilityBasedProfile cap = PBMUtil.fetchCapabilityBasedProfile(
				profileId, _pbmService);
		if (cap == null) {
			_logger.warn("Profile Id " + profileId + " does not exist.");
			// An unknown id is thrown directly instead of being set on the future.
			throw new InvalidArgument(profileId.getUniqueId());
		}
		String content = null;
		String[] hubNamespace = null;
		// getHubNamespace rethrows query failures; here they become an InvalidArgument that
		// carries the profile id.
		try {
			hubNamespace = getHubNamespace(placementHub);
		} catch (QsQueryException e1) {
			_logger.warn("Can not find namespace information for placement hub ", e1);
			throw new InvalidArgument(profileId.getUniqueId());
		}
		// No namespace for the hub completes the future with no value and no exception.
		if (hubNamespace == null || hubNamespace.length == 0) {
			_logger.warn("Can not find namespace information for placement hub "
					+ placementHub);
			resultFuture.set();
			return;
		}
		if (_logger.isDebugEnabled()) {
			_logger.debug("Hub " + placementHub.getHubId()
					+ " has namespace : " + hubNamespace[0]);
		}

		// The whole namespace array is used for matching, although only its first entry is logged.
		CapabilityConstraints matchedConstraints = PBMUtil
				.getMatchedCapabilityConstraints(cap.getConstraints(),
						hubNamespace);
		// Only sub-profile constraints can be rendered; no match or any other constraint kind
		// gives an empty result.
		if (matchedConstraints == null
				|| !(matchedConstraints instanceof SubProfileCapabilityConstraints)) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Hub " + placementHub.getHubId()
						+ " does not support namespace : " + hubNamespace[0]);
			}
			resultFuture.set();
			return;
		}

		SubProfileCapabilityConstraints.SubProfile[] subProfileArray = ((SubProfileCapabilityConstraints) matchedConstraints)
				.getSubProfiles();
		// An empty sub-profile array completes the future with null.
		if (subProfileArray == null || subProfileArray.length == 0) {
			_logger.warn("Hub " + placementHub.getHubId()
					+ " does not support namespace : " + hubNamespace[0]);
			resultFuture.set(null);
			return;
		}
		// The fetched profile is changed in place so the storage service renders only the
		// constraints matching the hub's namespace.
		cap.setConstraints(matchedConstraints);

		try {
			content = _storageService.fetchContent(cap);
			if (_logger.isDebugEnabled()) {
				_logger.debug("profile content=" + content);
			}
			resultFuture.set(content);
		} catch (PBMFault e) {
			_logger.error("fetchContentAsString failed: " + e);
			resultFuture.setException(e);
		}
	}

	@Override
	public void fetchContent(ProfileId[] profileIds,
			Future<Profile[]> resultFuture) throws InvalidArgument {
		Profile prf;
		Profile dprf;
		// A null array is rejected before anything is looked up.
		if (profileIds == null)
			throw new InvalidArgument("profileIds");
		if (_logger.isDebugEnabled()) {
			for (ProfileId prfId : profileIds) {
				_logger.debug("Profile Id :" + prfId);
			}
			_logger.debug("fetchContent " + profileIds);
		}

		List<Profile> profiles = new ArrayList<Profile>();
		// Both maps are read under one lock, so every id resolves against the same state.
		synchronized (this) {
			for (ProfileId profileId : profileIds) {
				// The regular map is checked first, so an id present in both maps resolves to the
				// regular profile.
				prf = _profileMap.get(profileId.getUniqueId());
				if (prf != null) {
					profiles.add(prf);
				} else {
					dprf = _defaultProfileMap.get(profileId.getUniqueId());
					if (dprf != null) {
						profiles.add(dprf);
					} else {
						_logger.warn("Default Profile Id " + profileId
								+ " does not exist.");
						// One unknown id aborts the whole request with InvalidArgument, and
						// nothing is set on the future.
						throw new InvalidArgument(profileId.getUniqueId());
					}
					// prf is reassigned so the debug line below serializes whichever profile was
					// found.
					prf = dprf;
				}
				if (_logger.isDebugEnabled()) {
					_logger.debug(PBMUtil.serializeObject(prf));
				}
			}
		}
		// Results keep the request order, and an id requested twice appears twice.
		resultFuture.set(profiles.toArray(new Profile[0]));
	}

	@Override
	public ManagedObjectReference _getRef() {
		// Returns a newly built reference with the same fixed type and value on every call.
		ManagedObjectReference mor = new ManagedObjectReference();
		mor.setValue("SPBM ProfileProvider");
		mor.setType("ProfileProvider");
		return mor;
	}

	@Override
	public void addProvider(String providerId, String version, boolean update)
			throws QsQueryException {
		// The namespace is queried before the version check, so a query failure propagates even
		// for an unsupported version.
		String[] providerNamespace = _inventoryService
				.getVasaProviderNamespace(providerId);
		if (_logger.isDebugEnabled()) {
			_logger.debug("Adding capability profiles for provider: "
					+ providerId + " namespace=" + providerNamespace
					+ " VASA version=" + version + " isUpdate=" + update);
		}
		// Only "1.0", "1.5" and "2.0" are accepted; any other version is logged and ignored
		// without an exception.
		if (!version.equals("1.0") && !version.equals("1.5")
				&& !version.equals("2.0")) {
			_logger.error("Invalid VASA version " + version + " for provider "
					+ providerId);
			return;
		}

		// Clearing the provider first makes an update replace its profiles; without it, ids the
		// provider no longer reports would stay in _profileMap with no provider list pointing at
		// them.
		if (update) {
			removeProvider(providerId);
		}

		// Legacy providers use the last namespace entry; for ["a", "b"] that is "b".
		if (version.equals("1.0")) {
			addLegacyProvider(providerId,
					providerNamespace[providerNamespace.length - 1]);
		} else if (version.equals("1.5") || version.equals("2.0")) {
			addNonLegacyProvider(providerId);
		}
	}

	@Override
	public synchronized void removeProvider(String providerId) {
		String[] profileNames;
		if (_logger.isDebugEnabled()) {
			_logger.debug("Removing capability profiles for provider : "
					+ providerId);
		}
		// A provider with no regular profiles still goes on to remove its default profiles; only
		// the error log differs.
		profileNames = _providerProfileIdMap.get(providerId);
		// A provider without regular profiles still goes on to the removal of its default profiles.
		if (profileNames == null || profileNames.length == 0) {
			_logger.error("There are no profiles for provider " + providerId);
			profileNames = new String[0];
		}
		synchronized (this) {
			for (String prfName : profileNames) {
				_profileMap.remove(prfName);
				// Each regular id also leaves the legacy set, so isLegacyProfile turns false for
				// it.
				_legacyProfileSet.remove(prfName);
				if (_logger.isDebugEnabled()) {
					_logger.debug("Removed profile with id " + prfName);
				}
			}
			_providerProfileIdMap.remove(providerId);
		}
		// If the provider has no default profiles the method returns here, after its regular
		// profiles are already gone.
		profileNames = _providerDefaultProfileIdMap.get(providerId);
		if (profileNames == null || profileNames.length == 0) {
			_logger.error("There are no default profiles for provider "
					+ providerId);
			return;
		}
		synchronized (this) {
			for (String prfName : profileNames) {
				_defaultProfileMap.remove(prfName);
				if (_logger.isDebugEnabled()) {
					_logger.debug("Removed default profile with id " + prfName);
				}
			}
			_providerDefaultProfileIdMap.remove(providerId);
		}
		if (_logger.isDebugEnabled()) {
			_logger.debug("Removed provider " + providerId);
		}
	}

	@Override
	public CapabilityBasedProfile[] getProfiles(String providerId) {
		ArrayList<CapabilityBasedProfile> cbProfiles = new ArrayList<CapabilityBasedProfile>();
		synchronized (this) {
			// Returns null, not an empty array, when the provider has no recorded ids; the error
			// is logged only when debug logging is on.
			String[] profileNames = _providerProfileIdMap.get(providerId);
			if (profileNames == null || profileNames.length == 0) {
				if (_logger.isDebugEnabled())
					_logger.error("There are no profiles for provider "
							+ providerId);
				return null;
			}
			for (String prfName : profileNames) {
				CapabilityBasedProfile cBasedProfile = _profileMap
						.get(prfName);
				cbProfiles.add(cBasedProfile);
			}
			if (cbProfiles.size() == 0) {
				return null;
			}
			return cbProfiles
					.toArray(new CapabilityBasedProfile[cbProfiles.size()]);
		}
	}

	@Override
	public synchronized CapabilityBasedProfile getProfile(String id) {
		// Only regular profiles are returned; ids found only in _defaultProfileMap give null.
		return _profileMap.get(id);
	}

	private void addLegacyProvider(String providerId, String providerNamespace)
			throws QsQueryException {
		// Labels map each label name to its value; null leaves the cache and the provider's id
		// list untouched.
		Map<String, String> systemLabels = PBMUtil.getAllSystemLabels(
				_inventoryService, providerNamespace, providerId);
		if (systemLabels == null) {
			return;
		}
		List<String> profilesPerProvider = new ArrayList<String>();
		Set<CapabilityBasedProfile> cbProfiles = new HashSet<CapabilityBasedProfile>();
		// Profiles are built outside the lock, and only the inserts below hold it.
		for (String labelKey : systemLabels.keySet()) {
			CapabilityBasedProfile cbProfile = addSystemLabel(
					providerNamespace, labelKey, systemLabels.get(labelKey));
			cbProfiles.add(cbProfile);
		}
		synchronized (this) {
			for (CapabilityBasedProfile cbProfile : cbProfiles) {
				String profileId = cbProfile.getProfileId().getUniqueId();
				_profileMap.put(profileId, cbProfile);
				// Marks the id so isLegacyProfile reports it until removeProvider clears it.
				_legacyProfileSet.add(profileId);
				profilesPerProvider.add(profileId);
			}
			// Replaces any earlier id list recorded for this provider.
			_providerProfileIdMap.put(providerId,
					profilesPerProvider.toArray(new String[0]));
		}
	}

	private CapabilityBasedProfile addSystemLabel(String namespace,
			String name, String value) {
		// One Calendar instance fills both timestamp arguments of the profile.
		Calendar calendar = Calendar.getInstance();
		ProfileId prfId = constructProfileId(namespace, name);
		// Every label of a namespace shares this capability id: the namespace with the fixed name
		// "SystemLabel".
		CapabilityMetadata.UniqueId uniqueId = new CapabilityMetadata.UniqueId(
				namespace, "SystemLabel");
		// The label name becomes one property, wrapped in one constraint, one capability and one
		// sub-profile named after the label.
		PropertyInstance pInst = PBMUtil.createPropertyInstance(name);
		ConstraintInstance constraintInst = new ConstraintInstance(
				new PropertyInstance[] { pInst });
		CapabilityInstance capabilityInst = new CapabilityInstance(uniqueId,
				new ConstraintInstance[] { constraintInst });
		SubProfileCapabilityConstraints.SubProfile subProfile = new SubProfileCapabilityConstraints.SubProfile(
				name, new CapabilityInstance[] { capabilityInst },
				Boolean.valueOf(false));
		// PROVIDER_AUTHOR fills both author arguments, and the generation starts at
		// INIT_GENERATION_ID.
		CapabilityBasedProfile cbProfile = new CapabilityBasedProfile(prfId,
				name, value, calendar, PROVIDER_AUTHOR, calendar, PROVIDER_AUTHOR,
				RESOURCE_PROFILE_CATEGORY, new ResourceType(
						STORAGE_RESOURCE_TYPE),
				new SubProfileCapabilityConstraints(
						new SubProfileCapabilityConstraints.SubProfile[] { subProfile }),
				Long.valueOf(INIT_GENERATION_ID), false);

		if (_logger.isDebugEnabled()) {
			_logger.debug("Created profile with id " + prfId.getUniqueId());
		}
		return cbProfile;
	}

	public static ProfileId constructProfileId(String namespace, String name) {
		// The parts are joined as they are, with no escaping of a separator inside either part.
		return new ProfileId(namespace + NS_SEPARATOR + name);
	}

	private void addNonLegacyProvider(String providerId) throws QsQueryException {
		List<String> profileIdStrList = new ArrayList<String>();
		CapabilityBasedProfile[] cbProfileList = _inventoryService
				.queryCapabilityProfile(providerId);
		// A null result leaves both maps unchanged for this provider, and default profiles are not
		// queried.
		if (cbProfileList == null) {
			_logger.error("Provider " + providerId
					+ " does not have capability profiles.");
			return;
		}
		// Regular profiles are cached before default profiles are queried, so a failure of the
		// second query leaves them cached.
		synchronized (this) {
			for (CapabilityBasedProfile cbProfile : cbProfileList) {
				String profileId = cbProfile.getProfileId().getUniqueId();
				_profileMap.put(profileId, cbProfile);
				profileIdStrList.add(profileId);
			}
			_providerProfileIdMap.put(providerId,
					profileIdStrList.toArray(new String[profileIdStrList.size()]));
		}
		DefaultCapabilityBasedProfile[] defCapabilityList = _inventoryService
				.queryDefaultCapabilityProfile(providerId);
		// A null default list records no default ids; removeProvider then logs and skips the
		// default step.
		if (defCapabilityList == null) {
			_logger.error("Provider " + providerId
					+ " does not have default capability profiles.");
			return;
		}
		synchronized (this) {
			profileIdStrList = new ArrayList<String>();
			for (DefaultCapabilityBasedProfile cbProfile : defCapabilityList) {
				String profileId = cbProfile.getProfileId().getUniqueId();
				_defaultProfileMap.put(profileId, cbProfile);
				profileIdStrList.add(profileId);
			}
			_providerDefaultProfileIdMap
					.put(providerId, profileIdStrList
							.toArray(new String[profileIdStrList.size()]));
		}
	}

	private String[] getHubNamespace(PlacementHub hub)
			throws QsQueryException {
		// Resolves in two steps: hub id to datastore container id, then container id to the vendor
		// namespace array.
		String containerId = null;
		try {
			containerId = _inventoryService.getDatastoreContainerId(hub
					.getHubId());
		} catch(QsQueryException e) {
			_logger.error("No container ID found for hub : " + hub.getHubId());
			throw e;
		}

		// A missing container id returns null, which fetchContentAsString treats as an empty
		// result.
		if (containerId == null) {
			_logger.error("No container ID found for hub : " + hub.getHubId());
			return null;
		}

		String[] namespace = null;
		try {
			namespace = _inventoryService.getVendorNameSpace(containerId);
		} catch(QsQueryException e) {
			_logger.error("No namespace found for container : " + containerId);
			throw e;
		}
		return namespace;
	}

	@Override
	public void fetchDefaultProfile(ServerObjectRef entity, String[] vvolType,
			Future<ProfileId[]> resultFuture) {
		// The entity must be a datastore, compared ignoring case, with a non-blank key; otherwise
		// the error is set on the future.
		if (!entity.getObjectType().equalsIgnoreCase(
				ServerObjectRef.ObjectType.datastore.toString())
				|| entity.getKey() == null
				|| entity.getKey().trim().length() == 0) {

			_logger.error("Invalid entity : " + entity.getObjectType());
			resultFuture.setException(new InvalidArgument(
					"Invalid entity " + entity.getObjectType()));
			return;
		}

		String containerID = null;
		try {
			containerID = _inventoryService.getDatastoreContainerId(entity
					.getKey());
		} catch (QsQueryException e) {
			// A query failure is passed to the future.
			resultFuture.setException(e);
		}

		// A null or empty container id ends the call with InvalidArgument on the future.
		if (containerID == null || containerID.length() == 0) {
			_logger.error("Container Id is null for datastore : "
					+ entity.getKey());
			resultFuture.setException(new InvalidArgument(
					"Container Id not found for datastore " + entity.getKey()));
			return;
		}

		if (vvolType != null && vvolType.length > 0) {
			// Each requested type must be non-blank and exactly one of the accepted names; a
			// single bad entry rejects the whole request.
			for (String vType : vvolType) {
				if (vType == null || vType.trim().length() == 0
						|| !vvolTypeList.contains(vType)) {

					resultFuture.setException(new InvalidArgument(
							"Invalid vvolType"));
					return;
				}
			}

			// A profile listing several requested vvol types is added once.
			resultFuture.set(getProfilesForVvolType(containerID,
					Arrays.asList(vvolType)).toArray(new ProfileId[0]));
		} else {
			// In case the vvolType is not specified, return the
			// default profiles for config, swap and data
			_logger.warn("Returning default profiles for config, swap and data");
			// Without requested types, every default profile of the container is returned,
			// whatever its vvol types.
			resultFuture.set(getProfilesForContainer(containerID).toArray(
					new ProfileId[0]));
		}
	}

	private List<ProfileId> getProfilesForContainer(String containerId) {
		List<ProfileId> prfList = new ArrayList<ProfileId>();
		synchronized (this) {
			// Check for profile profiles
			for (Map.Entry<String, DefaultCapabilityBasedProfile> entry : _defaultProfileMap
					.entrySet()) {
				DefaultCapabilityBasedProfile prf = entry.getValue();
				// Profiles are matched by exact container id, and profiles with no container id
				// are skipped.
				if (prf != null && prf.getContainerId() != null
						&& prf.getContainerId().equals(containerId)) {
					prfList.add(new ProfileId(entry.getKey()));
				}
			}
		}
		return prfList;
	}

	private List<ProfileId> getProfilesForVvolType(String containerId,
			List<String> vvolTypes) {
		List<ProfileId> prfList = new ArrayList<ProfileId>();
		synchronized (this) {
			// Check for profile profiles
			for (Map.Entry<String, DefaultCapabilityBasedProfile> entry : _defaultProfileMap
					.entrySet()) {
				DefaultCapabilityBasedProfile prf = entry.getValue();
				if (prf != null && prf.getContainerId() != null
						&& prf.getContainerId().equals(containerId)
						&& prf.getVvolType() != null
						&& prf.getVvolType().length > 0) {
					// For example, a profile with types [Config, Data] requested with [Data, Swap]
					// matches at Data and is added once.
					for (String v : prf.getVvolType()) {
						if (vvolTypes.contains(v)) {
							prfList.add(new ProfileId(entry.getKey()));
							break;
						}
					}
				}
			}
		}
		return prfList;
	}

	public void queryAtomFeedQsProviderIds(Future<String[]> resultFuture) {
		String[] providerIds;
		// Reports the providers that have a regular-profile list recorded, in HashMap order; a 1.0
		// provider whose label query returned null is not included.
		synchronized (this) {
			// Check for profile profiles
			providerIds = _providerProfileIdMap.keySet().toArray(new String[0]);
		}
		resultFuture.set(providerIds);
	}

	@Override
	public synchronized boolean isLegacyProfile(ProfileId profileId) {
		// True only for ids built from 1.0 system labels that are still cached.
		return _legacyProfileSet.contains(profileId.getUniqueId());
	}
}
