/*
 * Stand-in for the outside profile-based management container, hosted in this process. It holds
 * the profile manager, the capability metadata manager, the registry of local providers and its
 * own client of the query service, where its providers publish content; all of it works before
 * run(), which serves the managers and every registered provider on the container's port.
 */
package com.vmware.pbm.app;

import com.vmware.pbm.capability.CapabilityMetadataManagerImpl;
import com.vmware.pbm.profile.ProfileManagerImpl;
import com.vmware.pbm.provider.LocalProviderRegistry;
import com.vmware.pbm.qs.PBMQsProvider;
import com.vmware.pbm.qs.QsConnection;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.provider.Provider;
import com.vmware.vim.binding.pbm.provider.ProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.http.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Settings come from the properties file that the system property pbm.config names (a file path,
 * else a class path resource): pbm.port (port served by run()), pbm.serverGuid (server GUID of the
 * container and of its references), pbm.capabilityBasedProviderId (provider id of its capability
 * based profiles in the query service), the query-service client settings pbm.qsUrl,
 * pbm.qsExtensionKey, pbm.qsKeyStorePath, pbm.qsKeyStorePassword and pbm.qsCertFile (see
 * {@link QsConnection}) and, optionally, pbm.upgradeRequired (default false).
 */
public class PbmLocalService {

   public static final String CONFIG_PROPERTY = "pbm.config";

   private static final String PORT_KEY = "pbm.port";
   private static final String SERVER_GUID_KEY = "pbm.serverGuid";
   private static final String CAPABILITY_BASED_PROVIDER_ID_KEY = "pbm.capabilityBasedProviderId";
   private static final String UPGRADE_REQUIRED_KEY = "pbm.upgradeRequired";
   private static final String SETTINGS_PREFIX = "pbm.";

   /** Provider and content id under which a finished upgrade is recorded. */
   private static final String UPGRADE_PROVIDER = "Upgrade";
   private static final String UPGRADE_REQUIRED_CONTENT = "isUpgradeRequired";

   private static Log _logger = LogFactory.getLog(PbmLocalService.class);

   private static PbmLocalService _instance;

   private final int _port;
   private final String _serverGuid;
   private final String _capabilityBasedProviderId;
   private final boolean _upgradeRequired;
   private final LocalProviderRegistry _providers = new LocalProviderRegistry();
   private final CapabilityMetadataManagerImpl _metadataManager;
   private final ProfileManagerImpl _profileManager;
   private final QsConnection _qsConnection;
   private AdapterServer _adapterServer;
   private Server _server;

   private PbmLocalService(Properties settings) {
      _port = Integer.parseInt(required(settings, PORT_KEY));
      _serverGuid = required(settings, SERVER_GUID_KEY);
      _capabilityBasedProviderId = required(settings, CAPABILITY_BASED_PROVIDER_ID_KEY);
      _upgradeRequired =
            Boolean.parseBoolean(settings.getProperty(UPGRADE_REQUIRED_KEY, "false").trim());
      _metadataManager = new CapabilityMetadataManagerImpl(_serverGuid);
      _profileManager = new ProfileManagerImpl(_serverGuid, _providers, _metadataManager);
      _qsConnection = new QsConnection(settings, SETTINGS_PREFIX);
   }

   /**
    * @return the container, set up from its settings on first use
    */
   public static synchronized PbmLocalService getInstance() {
      if (_instance == null) {
         _instance = new PbmLocalService(loadSettings(CONFIG_PROPERTY));
      }
      return _instance;
   }

   /**
    * @return the container's managed object (profile manager, capability metadata manager or a
    *         registered provider) whose reference has the value of ref
    * @throws ManagedObjectNotFound when there is none
    */
   public static ManagedObject getManagedObject(ManagedObjectReference ref) {
      if (ref != null) {
         for (ManagedObject mo : getInstance().managedObjects()) {
            if (mo._getRef().getValue().equals(ref.getValue())) {
               return mo;
            }
         }
      }
      throw new ManagedObjectNotFound(ref);
   }

   public PbmServiceInstanceContent getPbmServiceInstanceContent() {
      return new PbmServiceInstanceContent(_profileManager._getRef(), _metadataManager._getRef());
   }

   public ProfileManager getProfileManager() {
      return _profileManager;
   }

   /**
    * Keeps the provider (replacing one registered under the same unique id); once running, also
    * serves it under its own reference.
    */
   public synchronized void registerLocalProvider(ProviderInfo providerInfo, Provider provider) {
      if (providerInfo == null || providerInfo.getUniqueId() == null) {
         throw new InvalidArgument("providerInfo");
      }
      if (provider == null || provider._getRef() == null) {
         throw new InvalidArgument("provider");
      }
      Provider previous = _providers.register(providerInfo, provider);
      if (_adapterServer != null) {
         if (previous != null) {
            _adapterServer.unregisterManagedObject(previous);
         }
         _adapterServer.registerManagedObject(provider);
      }
      _logger.info("Registered local provider " + providerInfo.getUniqueId() + " as "
            + provider._getRef().getType() + " '" + provider._getRef().getValue() + "'");
   }

   /**
    * @return whether the settings ask for the upgrade of old data and the query service holds no
    *         record (content isUpgradeRequired = false of provider Upgrade) of a finished upgrade
    */
   public boolean isUpgradeRequired() throws ClientException {
      if (!_upgradeRequired) {
         return false;
      }
      String recorded =
            new PBMQsProvider(UPGRADE_PROVIDER, false).getContent(UPGRADE_REQUIRED_CONTENT);
      return !Boolean.FALSE.toString().equalsIgnoreCase(recorded);
   }

   /**
    * @return the container's client of the query service
    */
   public QsConnection getQsConnection() {
      return _qsConnection;
   }

   public String getServerGuid() {
      return _serverGuid;
   }

   public String getCapabilityBasedProviderId() {
      return _capabilityBasedProviderId;
   }

   /**
    * Serves the managers and every registered provider on the container's port and returns.
    */
   public synchronized void run() throws IOException, GeneralSecurityException {
      AdapterServer adapterServer = new AdapterServer();
      for (ManagedObject mo : managedObjects()) {
         adapterServer.registerManagedObject(mo);
      }
      Server server = new Server();
      server.setPort(_port);
      server.setAdapterServer(adapterServer);
      server.start();
      _adapterServer = adapterServer;
      _server = server;
      _logger.info("PBM container serving on port " + _port);
   }

   /**
    * Blocks until the server started by run() stops; returns at once when it was not started.
    */
   public void join() throws InterruptedException {
      Server server;
      synchronized (this) {
         server = _server;
      }
      if (server != null) {
         server.join();
      }
   }

   private List<ManagedObject> managedObjects() {
      List<ManagedObject> objects = new ArrayList<ManagedObject>();
      objects.add(_profileManager);
      objects.add(_metadataManager);
      objects.addAll(_providers.getProviders(Provider.class));
      return objects;
   }

   /**
    * Reads the settings file that the given system property names: a file path, else a class path
    * resource. The SMS container reads its own the same way.
    */
   public static Properties loadSettings(String configProperty) {
      String name = System.getProperty(configProperty);
      if (name == null || name.isEmpty()) {
         throw new IllegalStateException("System property " + configProperty
               + " names no settings file");
      }
      Properties settings = new Properties();
      try (InputStream in = open(name)) {
         settings.load(in);
      } catch (IOException e) {
         throw new IllegalStateException("Cannot read settings " + name, e);
      }
      _logger.info("Settings read from " + name);
      return settings;
   }

   private static InputStream open(String name) throws IOException {
      File file = new File(name);
      if (file.isFile()) {
         return new FileInputStream(file);
      }
      InputStream in = PbmLocalService.class.getClassLoader().getResourceAsStream(name);
      if (in == null) {
         throw new FileNotFoundException(name);
      }
      return in;
   }

   private static String required(Properties settings, String key) {
      String value = settings.getProperty(key);
      if (value == null || value.trim().isEmpty()) {
         throw new IllegalStateException("PBM setting " + key + " is missing");
      }
      return value.trim();
   }
}
