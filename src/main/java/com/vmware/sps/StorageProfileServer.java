/*
 * Exposes a managed object that answers server GUID queries with the value from SpsConfiguration.
 * spsInit must run before any query. It builds the object reference from the class's simple name,
 * registers the object with the adapter server, and caches the GUID that both query methods
 * return.
 */
package com.vmware.sps;

import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

public class StorageProfileServer implements com.vmware.vim.binding.sps.StorageProfileServer {

   private AdapterServer _adapterServer;
   private ManagedObjectReference _moRef = null;
   private Log _logger;
   private String _spsGuid;

   @Required
   public void setAdapterServer(AdapterServer adapterServer) {
      _adapterServer = adapterServer;
   }

   public void spsInit() throws Exception {
      _moRef = new ManagedObjectReference();
      _moRef.setType(this.getClass().getSimpleName());
      _moRef.setValue(this.getClass().getSimpleName());
      _adapterServer.registerManagedObject(this);

      _logger = LogFactory.getLog(getClass());

      _spsGuid = getServerUuid();
   }

   public void destroy() {
   }

   @Override
   public void queryServerGuid(Future<String> future) {
      // Before spsInit this sets null, since _spsGuid is assigned only there.
      future.set(_spsGuid);
   }

   @Override
   public void getServerGuid(Future<String> future) {
      // Both query names share one implementation and return the same cached GUID.
      queryServerGuid(future);
   }

   @Override
   public ManagedObjectReference _getRef() {
      return _moRef;
   }

   private String getServerUuid() {
      return SpsConfiguration.getServerGuid();
   }

}
