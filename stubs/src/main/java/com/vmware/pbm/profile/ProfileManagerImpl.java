/*
 * Stand-in for the profile manager of the outside profile-based management container. It keeps
 * requirement profiles and the profile associations of virtual machines and disks in memory,
 * answers the capability metadata registered with the container, and asks the registered local
 * providers for the profiles they own and for datastore associations. Profiles are handed out as
 * copies.
 */
package com.vmware.pbm.profile;

import com.vmware.pbm.capability.CapabilityMetadataManagerImpl;
import com.vmware.pbm.provider.LocalProviderRegistry;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.association.provider.AssociationProvider;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema.VendorNamespaceInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema.VendorResourceTypeInfo;
import com.vmware.vim.binding.pbm.profile.AssociateOp;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.ChangeAssociationOp;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.QueryProfileResult;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProvider;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProfileManagerImpl extends ManagedObjectBase implements ProfileManager, ProfileService {

   /** Value of the reference this manager is served under. */
   public static final String MO_ID = "ProfileManager";

   private static final String DATASTORE = ServerObjectRef.ObjectType.datastore.toString();

   private static Log _logger = LogFactory.getLog(ProfileManagerImpl.class);

   private final LocalProviderRegistry _providers;
   private final CapabilityMetadataManagerImpl _metadataManager;
   /** Requirement profiles by unique id. */
   private final Map<String, CapabilityBasedProfile> _profiles =
         new ConcurrentHashMap<String, CapabilityBasedProfile>();
   /** Associated profile ids by entity (type, key, server uuid), in association order. */
   private final Map<List<String>, Set<String>> _associations =
         new HashMap<List<String>, Set<String>>();

   public ProfileManagerImpl(String serverGuid, LocalProviderRegistry providers,
         CapabilityMetadataManagerImpl metadataManager) {
      super(MO_ID, serverGuid);
      _providers = providers;
      _metadataManager = metadataManager;
   }

   @Override
   public ProfileId createProfileForUpgrade(CapabilityBasedProfileCreateSpec createSpec) {
      if (createSpec == null) {
         throw new InvalidArgument("createSpec");
      }
      ProfileId profileId = new ProfileId(UUID.randomUUID().toString());
      Calendar now = Calendar.getInstance();
      CapabilityBasedProfile profile = new CapabilityBasedProfile(profileId, createSpec.getName(),
            createSpec.getDescription(), now, null, now, null,
            CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.toString(),
            createSpec.getResourceType(), createSpec.getConstraints(), 0L, false);
      _profiles.put(profileId.getUniqueId(), PBMUtils.deepCopy(profile));
      _logger.info("Created profile " + profileId + " '" + createSpec.getName() + "'");
      return profileId;
   }

   /**
    * Gives copies of the profiles, in the order asked: the container's own, else those of the
    * registered profile providers. An unknown id fails the call.
    */
   @Override
   public void retrieveContent(ProfileId[] profileIds, Future<Profile[]> result) {
      try {
         result.set(retrieveContent(profileIds));
      } catch (Exception e) {
         _logger.error("retrieveContent failed", e);
         result.setException(e);
      }
   }

   @Override
   public void fetchResourceType(Future<ResourceType[]> result) {
      Set<String> types = new LinkedHashSet<String>();
      for (CapabilityObjectMetadataInfo info : _metadataManager.getRegisteredMetadata()) {
         if (info.getResourceType() != null) {
            types.add(info.getResourceType());
         }
      }
      List<ResourceType> resourceTypes = new ArrayList<ResourceType>();
      for (String type : types) {
         resourceTypes.add(new ResourceType(type));
      }
      result.set(resourceTypes.toArray(new ResourceType[0]));
   }

   /**
    * Gives one entry for the resource type, listing the vendor and namespace of each schema
    * registered for it; none when no schema is registered for it.
    */
   @Override
   public void fetchVendorInfo(ResourceType resourceType, Future<VendorResourceTypeInfo[]> result) {
      try {
         List<VendorNamespaceInfo> namespaces = new ArrayList<VendorNamespaceInfo>();
         for (CapabilityObjectSchema schema : schemas(resourceType)) {
            namespaces.add(
                  new VendorNamespaceInfo(schema.getVendorInfo(), schema.getNamespaceInfo()));
         }
         if (namespaces.isEmpty()) {
            result.set(new VendorResourceTypeInfo[0]);
         } else {
            result.set(new VendorResourceTypeInfo[] { new VendorResourceTypeInfo(
                  resourceType.getResourceType(),
                  namespaces.toArray(new VendorNamespaceInfo[0])) });
         }
      } catch (Exception e) {
         result.setException(e);
      }
   }

   /**
    * Gives the metadata categories of the schemas registered for the resource type, of one vendor
    * or, for a null vendor uuid, of all.
    */
   @Override
   public void fetchCapabilityMetadata(ResourceType resourceType, String vendorUuid,
         Future<CapabilityObjectMetadataPerCategory[]> result) {
      try {
         List<CapabilityObjectMetadataPerCategory> categories =
               new ArrayList<CapabilityObjectMetadataPerCategory>();
         for (CapabilityObjectSchema schema : schemas(resourceType)) {
            if (vendorUuid != null && (schema.getVendorInfo() == null
                  || !vendorUuid.equals(schema.getVendorInfo().getVendorUuid()))) {
               continue;
            }
            if (schema.getCapabilityMetadataPerCategory() != null) {
               categories.addAll(Arrays.asList(schema.getCapabilityMetadataPerCategory()));
            }
         }
         result.set(categories.toArray(new CapabilityObjectMetadataPerCategory[0]));
      } catch (Exception e) {
         result.setException(e);
      }
   }

   /**
    * Datastores are answered by the registered association providers, other entities from the
    * associations kept here.
    */
   @Override
   public void queryAssociatedProfile(final ServerObjectRef entity, Future<ProfileId[]> result) {
      try {
         if (entity == null) {
            throw new InvalidArgument("entity");
         }
         if (!DATASTORE.equals(entity.getObjectType())) {
            result.set(associatedProfiles(entity));
            return;
         }
         Set<String> ids = new LinkedHashSet<String>();
         for (final AssociationProvider provider :
               _providers.getProviders(AssociationProvider.class)) {
            ProfileId[] profileIds = await(f -> provider.queryAssociatedProfile(entity, f));
            if (profileIds != null) {
               for (ProfileId profileId : profileIds) {
                  ids.add(profileId.getUniqueId());
               }
            }
         }
         result.set(toProfileIds(ids));
      } catch (Exception e) {
         _logger.error("queryAssociatedProfile failed", e);
         result.setException(e);
      }
   }

   /**
    * Gives one result per entity that has associated profiles; entities without any are left
    * out. Datastores are answered by the registered association providers.
    */
   @Override
   public void queryAssociatedProfiles(ServerObjectRef[] entities,
         Future<QueryProfileResult[]> result) {
      try {
         if (entities == null) {
            throw new InvalidArgument("entities");
         }
         List<QueryProfileResult> results = new ArrayList<QueryProfileResult>();
         List<ServerObjectRef> datastores = new ArrayList<ServerObjectRef>();
         for (ServerObjectRef entity : entities) {
            if (entity == null) {
               throw new InvalidArgument("entities");
            }
            if (DATASTORE.equals(entity.getObjectType())) {
               datastores.add(entity);
               continue;
            }
            ProfileId[] profileIds = associatedProfiles(entity);
            if (profileIds.length > 0) {
               results.add(new QueryProfileResult(entity, profileIds, null));
            }
         }
         if (!datastores.isEmpty()) {
            final ServerObjectRef[] datastoreRefs = datastores.toArray(new ServerObjectRef[0]);
            for (final AssociationProvider provider :
                  _providers.getProviders(AssociationProvider.class)) {
               QueryProfileResult[] providerResults =
                     await(f -> provider.queryAssociatedProfiles(datastoreRefs, f));
               if (providerResults != null) {
                  results.addAll(Arrays.asList(providerResults));
               }
            }
         }
         result.set(results.toArray(new QueryProfileResult[0]));
      } catch (Exception e) {
         _logger.error("queryAssociatedProfiles failed", e);
         result.setException(e);
      }
   }

   /**
    * Applies associate operations of entities with profiles kept here; nothing is applied when
    * one of them is not valid.
    */
   @Override
   public void reconfigVmAssociations(ChangeAssociationOp[] associationOps, Future<Object> result) {
      try {
         if (associationOps == null) {
            throw new InvalidArgument("associationOps");
         }
         for (ChangeAssociationOp op : associationOps) {
            if (!(op instanceof AssociateOp)) {
               throw new InvalidArgument("associationOps");
            }
            AssociateOp associateOp = (AssociateOp) op;
            if (associateOp.entity == null) {
               throw new InvalidArgument("entity");
            }
            if (associateOp.profile == null || associateOp.profile.getUniqueId() == null
                  || !_profiles.containsKey(associateOp.profile.getUniqueId())) {
               throw new InvalidArgument("profile");
            }
         }
         synchronized (_associations) {
            for (ChangeAssociationOp op : associationOps) {
               AssociateOp associateOp = (AssociateOp) op;
               Set<String> profileIds = _associations.get(entityKey(associateOp.entity));
               if (profileIds == null) {
                  profileIds = new LinkedHashSet<String>();
                  _associations.put(entityKey(associateOp.entity), profileIds);
               }
               profileIds.add(associateOp.profile.getUniqueId());
            }
         }
         _logger.info("Applied " + associationOps.length + " association changes");
         result.set();
      } catch (Exception e) {
         _logger.error("reconfigVmAssociations failed", e);
         result.setException(e);
      }
   }

   private Profile[] retrieveContent(ProfileId[] profileIds) throws Exception {
      if (profileIds == null) {
         throw new InvalidArgument("profileIds");
      }
      Map<String, Profile> found = new HashMap<String, Profile>();
      Set<String> others = new HashSet<String>();
      for (ProfileId profileId : profileIds) {
         if (profileId == null || profileId.getUniqueId() == null) {
            throw new InvalidArgument("profileIds");
         }
         CapabilityBasedProfile profile = _profiles.get(profileId.getUniqueId());
         if (profile != null) {
            found.put(profileId.getUniqueId(), profile);
         } else {
            others.add(profileId.getUniqueId());
         }
      }
      if (!others.isEmpty()) {
         fetchFromProviders(others, found);
      }
      Profile[] profiles = new Profile[profileIds.length];
      for (int i = 0; i < profileIds.length; i++) {
         profiles[i] = found.get(profileIds[i].getUniqueId());
         if (profiles[i] == null) {
            throw new InvalidArgument(profileIds[i].getUniqueId());
         }
      }
      return PBMUtils.deepCopy(profiles);
   }

   /** Asks each profile provider for the wanted ids among those it owns. */
   private void fetchFromProviders(Set<String> wanted, Map<String, Profile> found)
         throws Exception {
      for (final ProfileProvider provider : _providers.getProviders(ProfileProvider.class)) {
         ProfileId[] owned = await(f -> provider.fetchProfile(null, null, f));
         if (owned == null) {
            continue;
         }
         List<ProfileId> fetch = new ArrayList<ProfileId>();
         for (ProfileId profileId : owned) {
            if (wanted.contains(profileId.getUniqueId())
                  && !found.containsKey(profileId.getUniqueId())) {
               fetch.add(profileId);
            }
         }
         if (fetch.isEmpty()) {
            continue;
         }
         final ProfileId[] fetchIds = fetch.toArray(new ProfileId[0]);
         Profile[] profiles = await(f -> provider.fetchContent(fetchIds, f));
         if (profiles != null) {
            for (Profile profile : profiles) {
               if (profile != null && profile.getProfileId() != null) {
                  found.put(profile.getProfileId().getUniqueId(), profile);
               }
            }
         }
      }
   }

   private List<CapabilityObjectSchema> schemas(ResourceType resourceType) {
      if (resourceType == null) {
         throw new InvalidArgument("resourceType");
      }
      List<CapabilityObjectSchema> schemas = new ArrayList<CapabilityObjectSchema>();
      for (CapabilityObjectMetadataInfo info : _metadataManager.getRegisteredMetadata()) {
         if (info.getSchema() != null
               && resourceType.getResourceType() != null
               && resourceType.getResourceType().equals(info.getResourceType())) {
            schemas.addAll(Arrays.asList(info.getSchema()));
         }
      }
      return schemas;
   }

   private ProfileId[] associatedProfiles(ServerObjectRef entity) {
      synchronized (_associations) {
         Set<String> ids = _associations.get(entityKey(entity));
         return toProfileIds(ids == null ? Collections.<String>emptySet() : ids);
      }
   }

   private static ProfileId[] toProfileIds(Set<String> ids) {
      List<ProfileId> profileIds = new ArrayList<ProfileId>();
      for (String id : ids) {
         profileIds.add(new ProfileId(id));
      }
      return profileIds.toArray(new ProfileId[0]);
   }

   /** Same fields as PBMUtils.areServerObjectRefsEqual compares. */
   private static List<String> entityKey(ServerObjectRef entity) {
      return Arrays.asList(entity.getObjectType(), entity.getKey(), entity.getServerUuid());
   }

   /**
    * Calls a provider and waits for its future; an exception the provider throws or sets fails
    * the caller alike.
    */
   private static <T> T await(Consumer<Future<T>> call) throws Exception {
      BlockingFuture<T> future = new BlockingFuture<T>();
      call.accept(future);
      try {
         return future.get();
      } catch (ExecutionException e) {
         if (e.getCause() instanceof Exception) {
            throw (Exception) e.getCause();
         }
         throw e;
      }
   }
}
