/*
 * Stand-in for the outside binding type StorageCapabilityService: the managed object that creates
 * custom label capabilities and tells which capabilities datastores and storage pods have.
 */
package com.vmware.vim.binding.sps.datastore;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface StorageCapabilityService extends ManagedObject {

   void createCustomLabelCapability(String label, String description,
         Future<ManagedObjectReference> result);

   void queryLabelCapabilityInfo(ManagedObjectReference[] capability,
         Future<StorageLabelCapability.Information[]> result);

   void getCapability(Future<ManagedObjectReference[]> result);

   void queryCapability(Future<ManagedObjectReference[]> result);

   void queryDatastoreCapability(ManagedObjectReference datastore,
         Future<ManagedObjectReference[]> result);

   void queryStoragePODCapability(ManagedObjectReference storagePod,
         Future<ManagedObjectReference[]> result);
}
