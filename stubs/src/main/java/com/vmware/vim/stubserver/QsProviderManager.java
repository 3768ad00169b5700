/*
 * Stand-in program part (the inventory server and query service can't be had): the stand-in
 * query service's ProviderManager, keeping the registered providers.
 */
package com.vmware.vim.stubserver;

import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.binding.dataservice.provider.ProviderManager;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.query.client.provider.impl.ProviderClientImpl;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provider configurations by provider uuid, for the life of the server. A second registration of
 * a uuid fails with AlreadyExistsFault, an unregistration of an unknown uuid with
 * InvalidArgument. Registration does not touch the provider's documents or feed.
 */
final class QsProviderManager extends ManagedObjectBase implements ProviderManager {

   private static Log _logger = LogFactory.getLog(QsProviderManager.class);

   private final Sessions _sessions;
   private final Map<String, ProviderConfiguration> _providers =
         new LinkedHashMap<String, ProviderConfiguration>();

   QsProviderManager(Sessions sessions) {
      super(ProviderClientImpl.PROVIDER_MANAGER, null);
      _sessions = sessions;
   }

   @Override
   public void retrieveProviderConfigsByProduct(String product,
         Future<ProviderConfiguration[]> result) {
      _sessions.requireQueryServiceLogin(_getRef());
      List<ProviderConfiguration> configs = new ArrayList<ProviderConfiguration>();
      synchronized (_providers) {
         for (ProviderConfiguration config : _providers.values()) {
            if (product == null ? config.getProduct() == null
                  : product.equals(config.getProduct())) {
               configs.add(config);
            }
         }
      }
      result.set(configs.toArray(new ProviderConfiguration[0]));
   }

   @Override
   public void registerProvider(ProviderConfiguration config, Future<Void> result) {
      _sessions.requireQueryServiceLogin(_getRef());
      if (config == null || config.getProviderUuid() == null) {
         result.setException(new InvalidArgument("config"));
         return;
      }
      synchronized (_providers) {
         if (_providers.containsKey(config.getProviderUuid())) {
            AlreadyExistsFault fault = new AlreadyExistsFault();
            fault.setMessage("Provider " + config.getProviderUuid() + " is registered already");
            result.setException(fault);
            return;
         }
         _providers.put(config.getProviderUuid(), config);
      }
      _logger.info("Provider " + config.getProviderUuid() + " registered (product "
            + config.getProduct() + ", kind " + config.getProviderKind() + ")");
      result.set();
   }

   @Override
   public void unregisterProvider(String providerUuid, Future<Void> result) {
      _sessions.requireQueryServiceLogin(_getRef());
      synchronized (_providers) {
         if (providerUuid == null || _providers.remove(providerUuid) == null) {
            result.setException(new InvalidArgument("providerUuid"));
            return;
         }
      }
      _logger.info("Provider " + providerUuid + " unregistered");
      result.set();
   }
}
