/*
 * Stand-in program (the inventory server and query service can't be had): serves a stand-in
 * inventory server and query service on one port, from an inventory folder.
 */
package com.vmware.vim.stubserver;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.http.Server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.sf.saxon.s9api.Processor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Usage: {@code InventoryServer [--keystore <file.p12> --keystore-password <password>
 * [--key-alias <alias>]] <port> <inventoryFolder>}.
 * <p>
 * Listens on 127.0.0.1:port, over HTTPS with the key of the PKCS12 key store when one is given,
 * else over plain HTTP. Served at the same URL:
 * <ul>
 * <li>the inventory server: ServiceInstance, SessionManager, propertyCollector,
 * AuthorizationManager, ProxyService (and the property collector's filters);</li>
 * <li>the query service: QueryDispatcher, AtomFeedPoster, QueryAuthenticationManager,
 * ProviderManager, TagManager (and the categories and tags).</li>
 * </ul>
 * The inventory folder holds settings.properties (see {@link Settings}) and the documents (see
 * {@link InventoryFolder}), which are re-read every second.
 */
public final class InventoryServer {

   private static final long SCAN_INTERVAL_MS = 1000;

   private static Log _logger = LogFactory.getLog(InventoryServer.class);

   private final int _port;
   private final Path _folder;
   private final String _keyStorePath;
   private final String _keyStorePassword;
   private final String _keyAlias;

   private Server _httpServer;
   private ScheduledExecutorService _scanner;

   /**
    * @param keyStorePath PKCS12 key store with the server key, or null for plain HTTP
    */
   public InventoryServer(int port, Path folder, String keyStorePath, String keyStorePassword,
         String keyAlias) {
      _port = port;
      _folder = folder;
      _keyStorePath = keyStorePath;
      _keyStorePassword = keyStorePassword;
      _keyAlias = keyAlias;
   }

   public static void main(String[] args) throws Exception {
      String keyStorePath = null;
      String keyStorePassword = null;
      String keyAlias = null;
      List<String> positional = new ArrayList<String>();
      try {
         for (int i = 0; i < args.length; i++) {
            if ("--keystore".equals(args[i])) {
               keyStorePath = args[++i];
            } else if ("--keystore-password".equals(args[i])) {
               keyStorePassword = args[++i];
            } else if ("--key-alias".equals(args[i])) {
               keyAlias = args[++i];
            } else if (args[i].startsWith("--")) {
               throw new IllegalArgumentException("Unknown option " + args[i]);
            } else {
               positional.add(args[i]);
            }
         }
         if (positional.size() != 2) {
            throw new IllegalArgumentException("Expected a port and an inventory folder");
         }
      } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
         System.err.println("Usage: InventoryServer [--keystore <file.p12> --keystore-password"
               + " <password> [--key-alias <alias>]] <port> <inventoryFolder>");
         System.err.println(e instanceof ArrayIndexOutOfBoundsException
               ? "An option lacks its value" : e.getMessage());
         System.exit(2);
         return;
      }
      final InventoryServer server = new InventoryServer(Integer.parseInt(positional.get(0)),
            Paths.get(positional.get(1)), keyStorePath, keyStorePassword, keyAlias);
      server.start();
      Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "inventory-server-stop"));
      server.join();
   }

   /** Reads the inventory folder and starts serving; returns once the server listens. */
   public synchronized void start() throws Exception {
      if (!Files.isDirectory(_folder)) {
         throw new IllegalArgumentException("No inventory folder " + _folder);
      }
      Settings settings = Settings.load(_folder);
      String uuid = settings.getInstanceUuid();
      Processor processor = new Processor(false);
      DocumentStore store = new DocumentStore(processor);
      Sessions sessions = new Sessions();
      AdapterServer adapterServer = new AdapterServer();

      VcSessionManager sessionManager = new VcSessionManager(settings, sessions);
      VcAuthorizationManager authorizationManager = new VcAuthorizationManager(uuid);
      VcProxyService proxyService = new VcProxyService(uuid, sessions);
      ManagedObjectReference rootFolder = reference("Folder", settings.getRootFolder(), uuid);
      VcPropertyCollector propertyCollector = new VcPropertyCollector(settings, sessions,
            proxyService, authorizationManager._getRef(), rootFolder, store, adapterServer);
      proxyService.setPropertyCollector(propertyCollector);
      store.addListener(propertyCollector::documentChanged);
      sessions.addCloseListener(propertyCollector::sessionClosed);
      VcServiceInstance serviceInstance = new VcServiceInstance(uuid, rootFolder,
            sessionManager._getRef(), propertyCollector._getRef(),
            authorizationManager._getRef(), proxyService._getRef());
      final InventoryFolder inventoryFolder = new InventoryFolder(_folder, uuid, store);

      for (ManagedObject mo : new ManagedObject[] {serviceInstance, sessionManager,
            authorizationManager, proxyService, propertyCollector,
            new QsQueryDispatcher(processor, store, inventoryFolder, sessions),
            new QsFeedPoster(store, sessions), new QsAuthenticationManager(sessions),
            new QsProviderManager(sessions),
            new QsTagManager(uuid, store, sessions, adapterServer)}) {
         adapterServer.registerManagedObject(mo);
      }

      inventoryFolder.scan();
      _scanner = Executors.newSingleThreadScheduledExecutor(runnable -> {
         Thread thread = new Thread(runnable, "inventory-folder-scan");
         thread.setDaemon(true);
         return thread;
      });
      _scanner.scheduleWithFixedDelay(() -> {
         try {
            inventoryFolder.scan();
         } catch (RuntimeException e) {
            _logger.error("Scan of " + _folder + " failed", e);
         }
      }, SCAN_INTERVAL_MS, SCAN_INTERVAL_MS, TimeUnit.MILLISECONDS);

      _httpServer = new Server();
      _httpServer.setPort(_port);
      _httpServer.setAdapterServer(adapterServer);
      if (_keyStorePath != null) {
         _httpServer.setKeyStorePath(_keyStorePath);
         _httpServer.setKeyStorePassword(_keyStorePassword);
         _httpServer.setKeyAlias(_keyAlias);
      }
      _httpServer.start();
      _logger.info("Inventory server " + uuid + " serves " + _folder.toAbsolutePath()
            + " on port " + _port);
   }

   /** Blocks until the server stops. */
   public void join() throws InterruptedException {
      _httpServer.join();
   }

   /** Stops serving and watching the folder. */
   public synchronized void stop() {
      if (_scanner != null) {
         _scanner.shutdownNow();
      }
      if (_httpServer != null) {
         _httpServer.stop();
      }
   }

   /** @return a reference with the given type, value and server GUID (may be null) */
   static ManagedObjectReference reference(String type, String value, String serverGuid) {
      ManagedObjectReference ref = new ManagedObjectReference();
      ref.setType(type);
      ref.setValue(value);
      ref.setServerGuid(serverGuid);
      return ref;
   }
}
