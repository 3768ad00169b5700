/*
 * Stand-in for the capability metadata manager of the outside profile-based management container:
 * keeps the capability schemas registered per provider key (the callers use the vendor namespace)
 * in memory.
 */
package com.vmware.pbm.capability;

import com.vmware.pbm.util.PBMUtils;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadataManager;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityProviderInfo;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CapabilityMetadataManagerImpl extends ManagedObjectBase
      implements CapabilityMetadataManager {

   /** Value of the reference this manager is served under. */
   public static final String MO_ID = "CapabilityMetadataManager";

   private static Log _logger = LogFactory.getLog(CapabilityMetadataManagerImpl.class);

   private final Map<String, CapabilityObjectMetadataInfo> _metadata =
         new LinkedHashMap<String, CapabilityObjectMetadataInfo>();

   public CapabilityMetadataManagerImpl(String serverGuid) {
      super(MO_ID, serverGuid);
   }

   /**
    * Keeps a copy of the metadata under the provider key, replacing what was registered under it.
    */
   @Override
   public void registerCapabilityMetadata(CapabilityProviderInfo providerInfo,
         CapabilityObjectMetadataInfo metadataInfo, Future<Void> result) {
      if (providerInfo == null || providerInfo.getProviderUuid() == null) {
         result.setException(new InvalidArgument("providerInfo"));
         return;
      }
      if (metadataInfo == null) {
         result.setException(new InvalidArgument("metadataInfo"));
         return;
      }
      try {
         CapabilityObjectMetadataInfo copy = PBMUtils.deepCopy(metadataInfo);
         synchronized (_metadata) {
            _metadata.put(providerInfo.getProviderUuid(), copy);
         }
      } catch (RuntimeException e) {
         _logger.error("Cannot keep capability metadata of " + providerInfo.getProviderUuid(), e);
         result.setException(e);
         return;
      }
      _logger.info("Registered capability metadata of " + providerInfo.getProviderUuid());
      result.set();
   }

   @Override
   public void unregisterCapabilityMetadata(String providerUuid, Future<Void> result) {
      CapabilityObjectMetadataInfo removed;
      synchronized (_metadata) {
         removed = _metadata.remove(providerUuid);
      }
      if (removed == null) {
         _logger.warn("No capability metadata registered for " + providerUuid);
      } else {
         _logger.info("Unregistered capability metadata of " + providerUuid);
      }
      result.set();
   }

   /**
    * @return copies of the registered metadata, in registration order
    */
   public List<CapabilityObjectMetadataInfo> getRegisteredMetadata() {
      synchronized (_metadata) {
         return PBMUtils.deepCopy(new ArrayList<CapabilityObjectMetadataInfo>(_metadata.values()));
      }
   }
}
