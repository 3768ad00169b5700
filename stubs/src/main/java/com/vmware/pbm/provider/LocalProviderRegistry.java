/*
 * Stand-in part of the outside profile-based management container: the registry of the providers
 * registered in process (each kept with its registration info, by the info's unique id).
 */
package com.vmware.pbm.provider;

import com.vmware.vim.binding.pbm.provider.Provider;
import com.vmware.vim.binding.pbm.provider.ProviderInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocalProviderRegistry {

   private final Map<String, Registration> _registrations =
         new LinkedHashMap<String, Registration>();

   public LocalProviderRegistry() {
   }

   /**
    * Keeps the provider under the info's unique id.
    *
    * @return the provider registered before under that id, or null
    */
   public synchronized Provider register(ProviderInfo providerInfo, Provider provider) {
      Registration previous =
            _registrations.put(providerInfo.getUniqueId(), new Registration(providerInfo, provider));
      return previous == null ? null : previous._provider;
   }

   /**
    * @return the registered providers of that type, in registration order
    */
   public synchronized <T> List<T> getProviders(Class<T> type) {
      List<T> providers = new ArrayList<T>();
      for (Registration registration : _registrations.values()) {
         if (type.isInstance(registration._provider)) {
            providers.add(type.cast(registration._provider));
         }
      }
      return providers;
   }

   private static class Registration {

      private final ProviderInfo _providerInfo;
      private final Provider _provider;

      Registration(ProviderInfo providerInfo, Provider provider) {
         _providerInfo = providerInfo;
         _provider = provider;
      }
   }
}
