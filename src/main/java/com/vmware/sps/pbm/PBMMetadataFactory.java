package com.vmware.sps.pbm;

import com.vmware.sps.fault.QsQueryException;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;

import java.util.Set;

/**
 * Classes that implement the PBMMetadataFactory interface support registering
 * and unregistering of metadata bundles.
 *
 */
public interface PBMMetadataFactory {

   /**
    * Declares no checked exception for the other operations, so only registration can report a
    * query failure to the caller.
    */
   public void registerMetadata(String name, String content) throws QsQueryException ;
   public void unregisterMetadata(String name);
   public boolean isHintCapability(CapabilityInstance capability);
   public void addLegacyMetadataForUpgrade(String metadataId, Set<String> legacyMetaDataNamespaces);
}
