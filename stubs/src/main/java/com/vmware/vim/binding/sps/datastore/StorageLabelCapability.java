/*
 * Stand-in for the outside binding type StorageLabelCapability: a managed object naming a storage
 * capability by label, with the datastores that have it.
 */
package com.vmware.vim.binding.sps.datastore;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import java.io.Serializable;

public interface StorageLabelCapability extends ManagedObject {

   void getLabel(Future<String> result);

   void queryLabel(Future<String> result);

   void getDescription(Future<String> result);

   void queryDescription(Future<String> result);

   void associateDatastore(ManagedObjectReference[] datastore, Future<Void> result);

   void dissociateDatastore(ManagedObjectReference[] datastore, Future<Void> result);

   void destroy(Future<Void> result);

   void getDatastore(Future<ManagedObjectReference[]> result);

   void queryDatastore(Future<ManagedObjectReference[]> result);

   void queryInformation(Future<Information> result);

   /** A snapshot of a capability: its reference, label, description and datastores. */
   interface Information extends Serializable {

      ManagedObjectReference getCapability();

      void setCapability(ManagedObjectReference capability);

      String getLabel();

      void setLabel(String label);

      String getDescription();

      void setDescription(String description);

      ManagedObjectReference[] getDatastore();

      void setDatastore(ManagedObjectReference[] datastore);
   }
}
