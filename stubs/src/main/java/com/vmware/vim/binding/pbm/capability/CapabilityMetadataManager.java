/*
 * Stand-in for the outside binding interface CapabilityMetadataManager: the managed object that
 * keeps the capability schemas providers register. Each call completes its trailing future.
 */
package com.vmware.vim.binding.pbm.capability;

import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface CapabilityMetadataManager extends ManagedObject {

   void registerCapabilityMetadata(CapabilityProviderInfo providerInfo,
         CapabilityObjectMetadataInfo metadataInfo, Future<Void> result);

   void unregisterCapabilityMetadata(String providerUuid, Future<Void> result);
}
