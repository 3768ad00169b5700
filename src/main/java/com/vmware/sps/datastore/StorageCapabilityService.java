package com.vmware.sps.datastore;

import com.vmware.sps.fault.QsQueryException;
import com.vmware.vim.binding.sps.datastore.CustomLabelCapability;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Set;

/**
 *  Storage Capability service extending the binding interface with internal operations
 */
public interface StorageCapabilityService extends com.vmware.vim.binding.sps.datastore.StorageCapabilityService {

   /**
    * Returns the set of VASA provider ids currently known to the service.
    */
   Set<String> getVasaProvider() throws QsQueryException;

   /**
    * Drops the system capabilities of providers that are no longer present.
    */
   void removeSystemCapabilityForProvider(Set<String> oldProviders) throws Exception;

   /**
    * Creates system label capabilities for newly seen providers and returns a set of strings.
    */
   Set<String> createSystemLabelCapability(Set<String> newProviders) throws Exception;

   /**
    * Rebuilds the system capability for each provider in the given set.
    */
   void reInitializeSysCapabilityForProvider(Set<String> providers) throws Exception;
   /**
    * Batch fetching of the datastore capability (system, custom)
    */
   DatastoreCapabilityData[] fetchDatastoreCapability(ManagedObjectReference[] datastores);

   /**
    * Batch fetching of the storage pod (DRS) capability (system, custom)
    */
   DatastoreCapabilityData[] fetchStoragePodCapability(ManagedObjectReference[] storagePods);
   /**
    * Returns the custom capability assigned to the given datastore.
    */
   CustomLabelCapability queryDatastoreCustomCapability(ManagedObjectReference datastore);
   /**
    * Removes the given capability.
    */
   void removeCapability(ManagedObjectReference capability);
}
