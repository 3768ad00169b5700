/*
 * Answers profile-to-datastore and datastore-to-profile association queries, delivering each
 * answer through the given Future rather than a return value. The setter-injected inventory
 * service, adapter server and profile factory must be in place before any query. Two kinds of
 * profile are handled. Container-based profiles are resolved through storage containers and the
 * datastores behind them. Legacy profiles, whose unique id names a namespace and a label, are
 * matched against datastore system capabilities. Reverse lookups try the container path first and
 * fall back to the legacy path; only datastore entities are supported.
 */
package com.vmware.sps.pbm.impl;

import com.vmware.sps.InventoryService;
import com.vmware.sps.datastore.StorageCapabilityInfo;
import com.vmware.sps.datastore.SystemLabelCapabilityImpl;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.pbm.PBMProfileFactory;
import com.vmware.sps.util.CommonVpxType;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.association.provider.AssociationProvider;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.QueryProfileResult;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AssociationProviderImpl implements AssociationProvider {
   private static Log _logger = LogFactory.getLog(AssociationProviderImpl.class);

   /**
    * Source of the container, datastore, profile and provider-namespace lookups; every query path
    * goes through it.
    */
   private InventoryService _inventoryService;

   /**
    * Resolves capability managed-object ids to the server-side objects that the legacy profile
    * lookup inspects.
    */
   private AdapterServer _adapterServer;

   /**
    * Used here only to tell legacy profiles from container-based ones.
    */
   private PBMProfileFactory _profileFactory;

   public void setInventoryService(InventoryService inventoryService) {
      _inventoryService = inventoryService;
   }

   public void setAdapterServer(AdapterServer adapterServer) {
      _adapterServer = adapterServer;
   }

   public void setProfileFactory(PBMProfileFactory profileFactory) {
      _profileFactory = profileFactory;
   }

   @Override
   public ManagedObjectReference _getRef() {
      // A new reference is built on each call, but its type and value are fixed, so every instance
      // reports the same identity.
      ManagedObjectReference ref = new ManagedObjectReference();
      ref.setValue("SPBM AssociationProvider");
      ref.setType("AssociationProvider");
      return ref;
   }

   @Override
   public void queryAssociatedEntity(ProfileId profile,
                                     final String entityType,
                                     Future<ServerObjectRef[]> future) {
      String entityDatastore = ServerObjectRef.ObjectType.datastore.toString();
      // A null entity type is treated as datastore. Any other type completes the future with no
      // value instead of failing it.
      if (entityType != null && !entityType.equals(entityDatastore)) {
         if (_logger.isDebugEnabled())
            _logger.debug("Unsupported entity type: " + entityType);
         future.set();
         return;
      }

      // Legacy profiles skip the container lookup entirely, and the helper's null result on a
      // query failure is passed straight to the future.
      if (_profileFactory.isLegacyProfile(profile)) {
         future.set(queryAssociatedLegacyEntities(profile));
         return;
      }

      try {
         List<ServerObjectRef> entityList = new ArrayList<ServerObjectRef>();

         // Each container maps to at most one datastore, and containers with no datastore id are
         // skipped. The result can therefore be shorter than the container list, and no containers
         // gives an empty array.
         String[] containerIds = _inventoryService.getAssociatedContainersForProfile(profile);
         if (containerIds != null && containerIds.length > 0) {
            for (String containerId : containerIds) {
               String datastoreId =
                  _inventoryService.getContainerDatastoreId(containerId);
               if (datastoreId != null) {
                  ServerObjectRef ref = new ServerObjectRef();
                  ref.setKey(datastoreId);
                  ref.setObjectType(ServerObjectRef.ObjectType.datastore.toString());
                  // The server uuid comes from local configuration here, whereas the legacy path
                  // takes it from each datastore reference.
                  ref.setServerUuid(SpsConfiguration.getVcGuid());
                  entityList.add(ref);
               }
            }
         }
         future.set(entityList.toArray(new ServerObjectRef[] {}));
      } catch (QsQueryException qe) {
         _logger.error("Failed to get associated entities for profile: " + profile, qe);
         // A failed inventory query completes the future with no value rather than propagating the
         // exception.
         future.set();
      }
   }

   private ServerObjectRef[] queryAssociatedLegacyEntities(ProfileId profile) {
      String profileId = profile.getUniqueId();
      if (_logger.isDebugEnabled())
         _logger.debug("QueryAssociatedLegacyEntities for profile : " + profileId);
      // The unique id must have at least two colon-separated parts, the namespace and then the
      // label name. With fewer parts, nextToken throws NoSuchElementException, which is not caught
      // here; parts beyond the second are ignored.
      StringTokenizer tokenizer = new StringTokenizer(profileId, ":");
      String namespace = tokenizer.nextToken();
      String capProfileName = tokenizer.nextToken();
      try {
         ManagedObjectReference[] dsMoRefs =
            _inventoryService.queryDatastoresWithSysName(namespace, capProfileName);
         List<ServerObjectRef> entityList = new ArrayList<ServerObjectRef>();
         // A null result from the inventory gives an empty array, not null.
         if (dsMoRefs != null) {
            for (ManagedObjectReference mor : dsMoRefs) {
               ServerObjectRef ref =
                  new ServerObjectRef(ServerObjectRef.ObjectType.datastore.toString(),
                                      mor.getValue(), mor.getServerGuid());
               entityList.add(ref);
            }
         }
         return entityList.toArray(new ServerObjectRef[] {});
      } catch (QsQueryException qe) {
         _logger.error("Failed to get associated entities for profile: " + profile, qe);
         // A query failure returns null, unlike the empty array returned when nothing matches.
         return null;
      }
   }

   @Override
   public void queryAssociatedProfile(ServerObjectRef entity,
                                      Future<ProfileId[]> future) {
      try {
         // Both fault kinds are logged and turned into an empty completion, so the future is never
         // failed with an exception.
         future.set(queryAssociatedProfileInt(entity));
      } catch (QsQueryException qe) {
         _logger.error("Failed to get associated profile for entity: " + entity.getKey(),
                       qe);
         future.set();
      } catch(InvalidArgument e) {
         _logger.error("Failed to get associated profile for entity: " + entity.getKey(),
                       e);
         future.set();
      }
   }

   private ProfileId[] queryAssociatedProfileInt(ServerObjectRef entity)
                                                 throws QsQueryException {
      final String objectTypeDs = ServerObjectRef.ObjectType.datastore.toString();
      // Non-datastore entities return null, and queryAssociatedProfiles uses that to leave them
      // out of its results.
      if (!entity.getObjectType().equals(objectTypeDs)) {
         if (_logger.isDebugEnabled())
            _logger.debug("Unsupported entity type: " + entity.getObjectType());
         return null;
      }

      String key = entity.getKey();
      // Container-based profiles take precedence. The legacy lookup runs when the datastore has no
      // container or its container has no profiles.
      String containerId = _inventoryService.getDatastoreContainerId(key);
      if (containerId != null) {
         ProfileId[] profiles =
            _inventoryService.getAssociatedProfileForContainer(containerId);
         if (profiles != null && profiles.length > 0)
            return profiles;
      }
      return queryAssociatedLegacyProfile(entity);
   }


   /*
    * For legacy datastore it is possible for 1 datastore to be associated with
    * multiple profiles. Return a list of profiles that are associated with the
    * input datastore.
    */
   private ProfileId[] queryAssociatedLegacyProfile(ServerObjectRef entity)
                                                    throws QsQueryException {
      // Rebuilds a datastore reference from the entity's key and server uuid so the inventory can
      // find its system capabilities.
      ManagedObjectReference mor = new ManagedObjectReference();
      mor.setValue(entity.getKey());
      mor.setType(CommonVpxType.DATASTORE_TYPE);
      mor.setServerGuid(entity.getServerUuid());

      StorageCapabilityInfo[] capabilityInfos =
         _inventoryService.queryDatastoreSystemCapability(mor);
      // Null capabilities give null, but capabilities that yield no label profiles give an empty
      // array.
      if (capabilityInfos == null)
         return null;

      List<ProfileId> profileIdArrayList = new ArrayList<ProfileId>();
      for (StorageCapabilityInfo capInfo : capabilityInfos) {
         ManagedObject obj = _adapterServer.lookupManagedObject(capInfo.getMoId());
         // Only system-label capabilities produce profiles; other capability objects, and ids the
         // adapter server cannot resolve, are skipped.
         if (obj != null && obj instanceof SystemLabelCapabilityImpl) {
            SystemLabelCapabilityImpl scap = (SystemLabelCapabilityImpl) obj;
            Set<String> provSet = scap.getVasaProvider();
            if (provSet != null && provSet.size() > 0) {
               // There might be more than one provider; take the first one.
               String[] arrayProviderStr = provSet.toArray(new String[] {});

               // Construct the profileId from the provider namespace and the label.
               String[] ns =
                  _inventoryService.getVasaProviderNamespace(arrayProviderStr[0]);
               // A provider without a namespace skips only that capability, so the datastore can
               // still return profiles built from its other labels.
               if (ns == null || ns.length == 0) {
                  _logger.error("can not find namespace for provider : " + arrayProviderStr[0]);
                  continue;
               }
               // The last namespace is used: when two namespaces are returned, ns[1] is combined
               // with the label.
               ProfileId profileId =
                  ProfileProviderImpl.constructProfileId(ns[ns.length - 1], scap.getLabel());

               profileIdArrayList.add(profileId);
            }
         }
      }
      return profileIdArrayList.toArray(new ProfileId[] {});
   }

   @Override
   public void queryAssociatedProfiles(ServerObjectRef[] entities,
                                       Future<QueryProfileResult[]> futureProfiles) {
      List<QueryProfileResult> profileArray = new ArrayList<QueryProfileResult>();
      // Each entity is queried independently, so one failure does not stop the rest. Non-datastore
      // entities are left out, so the result can be shorter than the input.
      for (ServerObjectRef entity : entities) {
         try {
            ProfileId[] profileIdArray = queryAssociatedProfileInt(entity);
            if (profileIdArray != null) {
               QueryProfileResult profileAssoc =
                  new QueryProfileResult(entity, profileIdArray, null);
               profileArray.add(profileAssoc);
            }
         } catch (QsQueryException qe) {
            _logger.error("Failed to assiciated profiles for entity : " + entity.getKey(),
                          qe);
            // The failing entity still gets a result, with no profiles and the exception attached.
            QueryProfileResult res = new QueryProfileResult(entity, null, qe);
            profileArray.add(res);
         } catch (InvalidArgument e) {
            // Reported inside the entity's result, as a query failure is.
            _logger.error("Failed to assiciated profiles for entity : " + entity.getKey(),
                          e);
            profileArray.add(new QueryProfileResult(entity, null, e));
         }
      }
      futureProfiles.set(profileArray.toArray(new QueryProfileResult[] {}));
   }
}
