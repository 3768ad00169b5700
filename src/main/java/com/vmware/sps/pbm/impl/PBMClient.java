/*
 * Opens a vmomi client connection to the PBM server whose URL comes from configuration, and hands
 * out typed stubs for managed objects on that server. The constructor fixes the API version,
 * builds a thread pool for the client's work and then creates the client; shutdown stops both.
 */
package com.vmware.sps.pbm.impl;

import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.binding.pbm.version.version1;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.fault.ConnectionNotInitializedException;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PBMClient {
   private VmodlVersionMap _versionMap;
   private Log _logger = LogFactory.getLog(PBMClient.class);
   private Client _client;
   private ExecutorService _threadPool;
   private URI _serverUri;

   public PBMClient() throws URISyntaxException {
      _versionMap = VmodlVersionMap.Factory.getVmodlVersionMap();
      VmodlVersion apiVersion = _versionMap.getVersion(version1.class);

      String ulrString = SpsConfiguration.getPbmServerUrl();
      // A malformed configured URL makes the constructor throw URISyntaxException before any pool
      // or client exists.
      _serverUri = new URI(ulrString);
      // Two core threads, up to four in total, with idle extra threads retired after ten seconds.
      // Because the queue is unbounded, tasks wait in it instead of causing threads beyond the
      // core two to be created.
      _threadPool =
            new ThreadPoolExecutor(2, 4, 10, TimeUnit.SECONDS,
                  new LinkedBlockingQueue<Runnable>());

      _client =
            Client.Factory.createClient(_serverUri, apiVersion.getVersionClass(),
                  _threadPool);
   }

   public <T extends ManagedObject> T getStub(Class<T> stubClass, String type,
         String value) {
      // Stubs need a live client; without one the call fails with
      // ConnectionNotInitializedException rather than a null dereference.
      if (_client == null) {
         throw new ConnectionNotInitializedException("Connection to PBM server has not been established yet.");
      }
      ManagedObjectReference mor = new ManagedObjectReference();
      mor.setType(type);
      mor.setValue(value);
      return _client.createStub(stubClass, mor);
   }

   public void shutdown() {
      // The client is shut down before the pool its work runs on.
      _client.shutdown();
      _threadPool.shutdown();
   }
}
