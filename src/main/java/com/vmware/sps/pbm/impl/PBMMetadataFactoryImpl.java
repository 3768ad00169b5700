/*
 * Keeps a capability metadata registry in step with VASA providers as they register and
 * unregister. registerMetadata asks the inventory service for a provider's namespaces and records
 * them in the namespace and provider maps under the object lock. It then publishes metadata: a
 * single synthesized SystemLabel capability for version "1.0" providers, or the schemas queried
 * from inventory for "1.5" and "2.0" providers. unregisterMetadata uses the recorded maps to drop
 * metadata for namespaces no provider publishes any more, and to rebuild the legacy label sets of
 * namespaces that are still shared. Each call to the capability metadata manager blocks on a
 * future, and both services must be set before any other method is used.
 */
package com.vmware.sps.pbm.impl;

import com.vmware.sps.InventoryService;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.pbm.PBMMetadataFactory;
import com.vmware.sps.pbm.PBMProviderFactory;
import com.vmware.sps.pbm.PBMService;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.PropertyMetadata;
import com.vmware.vim.binding.pbm.capability.TypeInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityProviderInfo;
import com.vmware.vim.binding.pbm.capability.types.BuiltinTypesEnum;
import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PBMMetadataFactoryImpl implements PBMMetadataFactory {

   private static Log _logger = LogFactory.getLog(PBMProviderFactory.class);

   private PBMService _pbmService;

   private InventoryService _inventoryService;

   /**
    * Text used for all four description fields of the vendor info built for legacy providers.
    */
   private static final String VASA_LEGACY_VENDOR_LABEL = "VASA 1.0";

   /**
    * The property label, property id and capability id are all "SystemLabel", so the legacy
    * capability has one property with the same name as the capability.
    */
   private static final String VASA_LEGACY_PROPERTY_LABEL = "SystemLabel";

   public static final String VASA_LEGACY_PROPERTY_ID = "SystemLabel";

   public static final String VASA_LEGACY_CAPABILITY_ID = "SystemLabel";

   /**
    * Compared with the version a provider reports, in both registerMetadata and
    * unregisterMetadata, to choose the legacy path; it is also the namespace version in the
    * synthesized schema.
    */
   public static final String VASA_LEGACY_VERSION = "1.0";

   /**
    * Name of the only category in a synthesized legacy schema.
    */
   private static final String VASA_LEGACY_CATEGORY = "legacy";

   // It shouldn't be possible for a valid namespace/key to contain this
   // character
   private static final String KEY_SEPARATOR = "$";

   // Namespace used by the tag provider.
   public static final String TAG_PROVIDER_NS = "http://www.vendor.example/storage/tag";

   // A map from providerNamespace to the set of provider ids that publish the
   // namespace
   private HashMap<String, Set<String>> _namespaceMap = new HashMap<String, Set<String>>();

   // A map from VASA provider UUID to the array of its provider Namespace. The reason
   // we need this map is, when unregister,
   // we won't be able to query the providerInfo from SMS, and we will lose its
   // namespace.
   private HashMap<String, String[]> _providerUUIDToNsMap = new HashMap<String, String[]>();

   /**
    * Provider UUID to the version given at registration; unregisterMetadata reads it to decide
    * whether the remaining providers of a shared namespace need their legacy label set rebuilt.
    */
   private HashMap<String, String> _providerVersionMap = new HashMap<String, String>();

   /**
    * Holds namespace$id keys for capabilities declared as hints. It is filled only by non-legacy
    * registration, outside the lock, so it is a synchronized set.
    */
   private Set<String> _hintCapabilities = Collections.synchronizedSet(new HashSet<String>());

   /**
    * The capability metadata manager is reached through this service on every register and
    * unregister call.
    */
   public void setPbmService(PBMService pbmService) {
      _pbmService = pbmService;
   }

   /**
    * Used for namespace lookups, schema queries and system label queries.
    */
   public void setInventoryService(InventoryService inventoryService) {
      _inventoryService = inventoryService;
   }

   /**
    * Rebuilds legacy metadata from a provider set given by the caller and leaves the namespace
    * maps unchanged; it takes the object lock so it cannot interleave with registration changes.
    */
   @Override
   public void addLegacyMetadataForUpgrade(String ns, Set<String> legacyProviders) {
      if (_logger.isInfoEnabled()) {
         _logger.info("Adding legacy metadata during upgrade for vendorNamespace: " + ns
                      + " and providerUuids: " + legacyProviders);
      }
      synchronized (this) {
         addLegacyMetadata(ns, legacyProviders);
      }
   }

   /**
    * Takes the provider set recorded for the namespace, so the allowed labels cover every provider
    * sharing it; providerId appears only in the log. The synchronized block reenters the lock when
    * the caller already holds it.
    */
   private void registerLegacyMetadata(String providerId, String namespace) {
      _logger.info("Registering capability metadata for legacy VASA provider(" + providerId
                   + ") with namespace " + namespace);

      synchronized (this) {
         addLegacyMetadata(namespace,
                           _namespaceMap.get(namespace));
      }
   }

   /**
    * Builds one schema with vendor and namespace info for the namespace and one "legacy" category.
    * That category holds one capability whose only property is a string SystemLabel limited to the
    * providers' labels. Failures are logged, not thrown.
    */
   private void addLegacyMetadata(String namespace, Set<String> providers) {
      CapabilityObjectSchema.VendorInfo vendorInfo =
         new CapabilityObjectSchema.VendorInfo(namespace, new ExtendedElementDescription(VASA_LEGACY_VENDOR_LABEL,
                                                                  VASA_LEGACY_VENDOR_LABEL,
                                                                  VASA_LEGACY_VENDOR_LABEL,
                                                                  VASA_LEGACY_VENDOR_LABEL, null));
      CapabilityObjectSchema.NamespaceInfo namespaceInfo =
         new CapabilityObjectSchema.NamespaceInfo(VASA_LEGACY_VERSION, namespace);
      ExtendedElementDescription description =
         new ExtendedElementDescription(VASA_LEGACY_PROPERTY_LABEL,
                                        VASA_LEGACY_PROPERTY_LABEL, VASA_LEGACY_PROPERTY_LABEL,
                                        VASA_LEGACY_PROPERTY_LABEL, null);
      // One inventory query per provider; see getAllowedValues for how the values are merged.
      Object allowedValues = getAllowedValues(namespace, providers);
      PropertyMetadata property =
               new PropertyMetadata(VASA_LEGACY_PROPERTY_ID, description, false, new TypeInfo(
                                          BuiltinTypesEnum.XSD_STRING.toString()), null,
                                          allowedValues, null);
      CapabilityMetadata capabilityMetadata =
               new CapabilityMetadata(
                                      new CapabilityMetadata.UniqueId(namespace,
                                                                      VASA_LEGACY_CAPABILITY_ID),
                                      description, false, false, null, false, new PropertyMetadata[] { property });
      CapabilityMetadata[] capabilityMetadatas = { capabilityMetadata };
      CapabilityObjectMetadataPerCategory category =
         new CapabilityObjectMetadataPerCategory(VASA_LEGACY_CATEGORY, capabilityMetadatas);
      CapabilityObjectMetadataPerCategory[] categories = { category };
      CapabilityObjectSchema schema = new CapabilityObjectSchema(vendorInfo, namespaceInfo,
                                                                 categories);
      CapabilityObjectSchema[] schemas = { schema };
      try {
         registerCapabilityMetadata(schemas, namespace);
         _logger.info("Registered capability metadata for legacy VASA providers("
                      + providers + ") with namespace " + namespace);
      } catch (InterruptedException e) {
         _logger.error("Failed to register capability metadata for legacy VASA providers("
                       + providers + ") with namespace " + namespace, e);
         // Sets the interrupt flag again, because the InterruptedException from future.get()
         // cleared it, so code further up can still see the interrupt.
         Thread.currentThread().interrupt();
      } catch (ExecutionException e) {
         _logger.error("Failed to register capability metadata for legacy VASA providers("
                       + providers + ") with namespace " + namespace, e);
      }
   }

   /**
    * Queries every schema of the provider from inventory, records hint capabilities, and registers
    * each namespace's schemas in one call. Grouping uses each schema's own namespace info.
    * registerMetadata calls this after releasing the lock.
    */
   private void registerNonLegacyMetadata(String vasaProviderId, String[] namespaces)
                                                                                    throws QsQueryException {
      if (_logger.isDebugEnabled()) {
         _logger.debug("Registering capability metadata for provider " + vasaProviderId);
      }

      // get capabilities for a vasa provider from the inventory service
      CapabilityObjectSchema[] schemas =
               _inventoryService.queryCapabilityMetadata(vasaProviderId);
      // Nothing is registered, but the namespace maps already list the provider from
      // registerMetadata.
      if (schemas == null || schemas.length == 0) {
         _logger.error("Provider "
                       + vasaProviderId + " does not have capability metadata.");
         return;
      }

      // Group the retrieved schemas by namespace, so that each namespace is
      // registered once with all of its schemas.
      HashMap<String, List<CapabilityObjectSchema>> namespaceToSchemasMap =
         new HashMap<String, List<CapabilityObjectSchema>>();
      // Schemas s1 (namespace A), s2 (B) and s3 (A) give A→[s1, s3] and B→[s2], keeping input
      // order within each namespace.
      for (CapabilityObjectSchema schema : schemas) {
         String key = schema.getNamespaceInfo().getNamespace();

         List<CapabilityObjectSchema> oneNsSchemaList = namespaceToSchemasMap.get(key);
         if (oneNsSchemaList == null) {
            // Create a new ArrayList
            oneNsSchemaList = new ArrayList<CapabilityObjectSchema>();
            oneNsSchemaList.add(schema);
            namespaceToSchemasMap.put(key, oneNsSchemaList);
         } else {
            oneNsSchemaList.add(schema);
         }

         // Iterate through all the capabilities and keep a list of those
         // that are a hint
         CapabilityObjectMetadataPerCategory[] capabilityMetadataPerCategory =
            schema.getCapabilityMetadataPerCategory();
         // Null or empty category and metadata arrays are skipped, so a schema without categories
         // is still registered.
         if (capabilityMetadataPerCategory != null && capabilityMetadataPerCategory.length > 0) {
            for (CapabilityObjectMetadataPerCategory objectMetadata : capabilityMetadataPerCategory) {
               CapabilityMetadata[] capabilityMetadata = objectMetadata.getCapabilityMetadata();
               if (capabilityMetadata != null && capabilityMetadata.length > 0) {
                  for (CapabilityMetadata meta : capabilityMetadata) {
                     Boolean hint = meta.getHint();
                     // A null hint counts as not a hint; otherwise the Boolean is unboxed and must
                     // be true.
                     if (hint != null && hint == true) {
                        if (_logger.isDebugEnabled()) {
                           _logger.debug(meta.getId().getId() + " is a hint " + meta.getHint());
                        }
                        // The key has the form namespace$id, the same form built from a
                        // CapabilityInstance, so isHintCapability finds it.
                        _hintCapabilities.add(getHintCapabilityKey(meta));
                     }
                  }
               }
            }
         }
      }

      // Each namespace is registered on its own, so a failure for one is logged and the loop moves
      // on to the next namespace.
      for (Map.Entry<String, List<CapabilityObjectSchema>> entry : namespaceToSchemasMap
         .entrySet()) {
         String namespace = entry.getKey();
         CapabilityObjectSchema[] capabilityObjectSchemas =
            entry.getValue().toArray(new CapabilityObjectSchema[entry.getValue().size()]);
         // register using the capability metadata manager
         try {
            registerCapabilityMetadata(capabilityObjectSchemas, namespace);
            _logger.info("Registered capability metadata for VASA provider(" + vasaProviderId
                         + ") with namespace " + namespace);
         } catch (InterruptedException e) {
            _logger.error("Failed to register capability metadata for VASA provider("
                          + vasaProviderId + ") with namespace " + namespace, e);
            Thread.currentThread().interrupt();
         } catch (ExecutionException e) {
            _logger.error("Failed to register capability metadata for VASA provider("
                          + vasaProviderId + ") with namespace " + namespace, e);
         }

      }
   }

   /**
    * The namespace lookup runs before the lock is taken and the map updates run inside it.
    * Metadata is published after the lock is released, and the legacy path takes the lock again.
    * Versions other than 1.0, 1.5 and 2.0 are recorded in the maps but get no metadata.
    */
   @Override
   public void registerMetadata(String vasaProviderId, String vasaProviderVersion)
      throws QsQueryException {
      String[] providerNamespaces = _inventoryService.getVasaProviderNamespace(vasaProviderId);

      synchronized (this) {
         // The provider was registered before, so the namespaces of its earlier registration are
         // reconciled first.
         String[] origProviderNamespaces = _providerUUIDToNsMap.get(vasaProviderId);
         if (origProviderNamespaces != null && origProviderNamespaces.length > 0) {
            // Drop this provider from the namespaces of its prior registration
            for (String providerNamespace : origProviderNamespaces) {
               Set<String> providerIds = _namespaceMap.get(providerNamespace);
               providerIds.remove(vasaProviderId);
               // A namespace that no provider publishes anymore loses its metadata.
               if (providerIds.isEmpty()
                   && !Arrays.asList(providerNamespaces).contains(providerNamespace)) {
                  _namespaceMap.remove(providerNamespace);
                  try {
                     unregisterCapabilityMetadata(providerNamespace);
                  } catch (InterruptedException e) {
                     // Only the interrupt flag is set again here; an ExecutionException is logged
                     // and the loop continues.
                     Thread.currentThread().interrupt();
                  } catch (ExecutionException e) {
                     _logger.error("Failed to unregister metadata of " + providerNamespace, e);
                  }
               }
            }
         }
         // Save the vasaProviderId to namespace mapping
         _providerUUIDToNsMap.put(vasaProviderId, providerNamespaces);
         // Save the vasaProviderId to version mapping
         _providerVersionMap.put(vasaProviderId, vasaProviderVersion);

         // Adds the provider to each namespace's set and creates the set the first time a
         // namespace appears. A HashSet ignores a repeated add, so the logged count is the number
         // of distinct providers for that namespace.
         for (String providerNamespace : providerNamespaces) {
            Set<String> providerIds = _namespaceMap.get(providerNamespace);
            if (providerIds != null) {
               providerIds.add(vasaProviderId);
            } else {
               providerIds = new HashSet<String>();
               providerIds.add(vasaProviderId);
               _namespaceMap.put(providerNamespace, providerIds);
            }
            _logger.info("VASA provider(" + vasaProviderId + ") with namespace "
                         + providerNamespace + " has appeared " + providerIds.size() + " times");
         }
      }

      // Register capability metadata
      if (vasaProviderVersion.equals(VASA_LEGACY_VERSION)) {
         // CMR (CapabilityMetadataRegistration) is slightly different for VASA legacy
         // providers: a single system label capability is registered for the last namespace
         registerLegacyMetadata(vasaProviderId, providerNamespaces[providerNamespaces.length - 1]);
      } else if (vasaProviderVersion.equals("1.5")
                 || vasaProviderVersion.equals("2.0")) {
         // Providers at 1.5 and 2.0 supply their own schemas instead of the synthesized
         // SystemLabel one; the legacy branch above registers for the last namespace only.
         registerNonLegacyMetadata(vasaProviderId, providerNamespaces);
      }
   }

   /**
    * Only providers that registerMetadata recorded with namespaces and a version are handled; any
    * other provider is logged and ignored. All map updates and manager calls run while the lock is
    * held.
    */
   @Override
   public void unregisterMetadata(String vasaProviderId) {
      _logger.info("Unregistering capability metadata for VASA provider"
                   + vasaProviderId);

      synchronized (this) {
         String[] origProviderNamespaces = _providerUUIDToNsMap.get(vasaProviderId);
         String origVasaProviderVersion = _providerVersionMap.get(vasaProviderId);

         if (origProviderNamespaces == null || origProviderNamespaces.length == 0
             || origVasaProviderVersion == null) {
            _logger.error("VASA provider(" + vasaProviderId
                          + ") has not been registered yet.");
            return;
         }

         // Delete old providerId to namespace mapping
         _providerUUIDToNsMap.remove(vasaProviderId);
         _providerVersionMap.remove(vasaProviderId);

         for (String origProviderNamespace : origProviderNamespaces) {
            // Every recorded namespace was added to _namespaceMap by registerMetadata under the
            // same lock, so the set should exist.
            Set<String> providerIds = _namespaceMap.get(origProviderNamespace);
            assert providerIds != null; // Otherwise, something is off in the logic.
            providerIds.remove(vasaProviderId);
            // The namespace is still shared. For a legacy provider the union of labels has
            // changed, so the metadata is regenerated from the remaining providers instead of
            // being unregistered. Shared non-legacy namespaces keep their metadata unchanged.
            if (providerIds.size() != 0) {
               if (origVasaProviderVersion.equals(VASA_LEGACY_VERSION)) {
                  registerLegacyMetadata(vasaProviderId, origProviderNamespace);
               }
               // If there are more providers with the same namespace, no need to do further
               // processing
               continue;
            }

            // No provider publishes this namespace anymore
            _namespaceMap.remove(origProviderNamespace);

            // The last publisher is gone. The namespace left the map before this call, so if
            // unregistering fails the maps still show the provider as gone.
            try {
               // unregister the capability metadata for this namespace
               unregisterCapabilityMetadata(origProviderNamespace);
               _logger.info("Unregistered capability metadata for VASA provider with namespace "
                            + origProviderNamespace);
            } catch (InterruptedException e) {
               _logger.error("Failed to unregister capability metadata for VASA with namespace "
                             + origProviderNamespace, e);
               Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
               _logger.error("Failed to unregister capability metadata for VASA with namespace "
                             + origProviderNamespace, e);
            }
         }
      }
   }

   /**
    * Wraps the schemas as STORAGE resource-type metadata under a provider info keyed by namespace
    * and passes a future to the manager. It then blocks on get(), so it returns only after the
    * asynchronous call has finished; a failure reported through the future comes out as
    * ExecutionException.
    */
   private void registerCapabilityMetadata(CapabilityObjectSchema[] schemas, String namespace)
                                                                                              throws InterruptedException, ExecutionException {
      CapabilityObjectMetadataInfo newCapMetadataInfo =
               new CapabilityObjectMetadataInfo(ResourceTypeEnum.STORAGE.toString(), schemas);
      Future<Void> future = new ClientFutureImpl<Void>();
      CapabilityProviderInfo providerInfo = new CapabilityProviderInfo(namespace);
      _pbmService.getCapabilityMetadataManager().registerCapabilityMetadata(providerInfo,
                                                                            newCapMetadataInfo,
                                                                            future);
      future.get();
   }

   private void unregisterCapabilityMetadata(String namespace) throws InterruptedException,
                                                              ExecutionException {
      // Same blocking pattern as registration: the manager completes the future, and get() waits
      // for it or throws.
      Future<Void> future = new ClientFutureImpl<Void>();
      _pbmService.getCapabilityMetadataManager().unregisterCapabilityMetadata(namespace, future);
      future.get();
   }

   // Return the system labels of all the given providers as a discrete set
   private Object getAllowedValues(String namespace, Set<String> vasaProviderIds) {
      // The labels are the keys of each provider's label map. The LinkedHashSet removes duplicates
      // across providers and keeps first-seen order: A {gold, silver} and B {silver, bronze} give
      // {gold, silver, bronze}. A provider whose lookup throws is logged and skipped; if no
      // provider returns labels, the set is returned with no values set.
      assert vasaProviderIds != null;

      DiscreteSet systemLabels = new DiscreteSet();
      Set<Object> allLabelValues = new LinkedHashSet<Object>();
      for (String vasaProviderId : vasaProviderIds) {
         try {

            // Get the system labels for each provider
            Map<?, ?> providerLabels =
                     PBMUtil.getAllSystemLabels(_inventoryService, namespace, vasaProviderId);
            Object[] providerLabelValues =
                     (providerLabels == null) ? null : providerLabels.keySet().toArray(
                                                                                       new Object[providerLabels.size()]);
            if (providerLabelValues != null) {
               // Add the system labels of this provider to the set
               for (Object value : providerLabelValues) {
                  allLabelValues.add(value);
               }
               // Written again after each provider, so the values always hold the union collected
               // so far.
               systemLabels.setValues(allLabelValues.toArray());
            }
         } catch (QsQueryException e) {
            _logger.error("Failed to get system labels for provider: "
                          + vasaProviderId, e);
         }
      }
      return systemLabels;
   }

   /**
    * Looks up the namespace$id key built from the instance in the set filled during non-legacy
    * registration.
    */
   @Override
   public boolean isHintCapability(CapabilityInstance capabilityInstance) {
      String key = getHintCapabilityKey(capabilityInstance);
      return _hintCapabilities.contains(key);
   }

   // Get a string representation of hint capability
   private String getHintCapabilityKey(CapabilityMetadata meta) {
      // Namespace "ns" and id "cap" give "ns$cap"; the separator keeps namespace and id apart in
      // the key.
      return (meta.getId().getNamespace() + KEY_SEPARATOR + meta.getId().getId());
   }

   // Get a string representation of hint capability
   private String getHintCapabilityKey(CapabilityInstance instance) {
      return (instance.getId().getNamespace() + KEY_SEPARATOR + instance.getId().getId());
   }
}
