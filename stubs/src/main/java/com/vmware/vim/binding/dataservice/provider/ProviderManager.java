/*
 * Stand-in for the outside binding type ProviderManager: the query service's managed object that
 * keeps the registered data providers.
 */
package com.vmware.vim.binding.dataservice.provider;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface ProviderManager extends ManagedObject {

   void retrieveProviderConfigsByProduct(String product,
         Future<ProviderConfiguration[]> result);

   /** Fails with AlreadyExistsFault when a provider of that uuid is registered already. */
   void registerProvider(ProviderConfiguration config, Future<Void> result);

   void unregisterProvider(String providerUuid, Future<Void> result);
}
