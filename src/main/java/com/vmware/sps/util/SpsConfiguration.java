package com.vmware.sps.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Settings of the storage policy server, read from a writable <code>sps.properties</code>.
 * <p>
 * The file is the one named by the system property <code>sps.config</code>, or else
 * <code>sps.properties</code> on the class path. It is loaded on first use. A missing key gives
 * the default listed with its constant; no getter throws a checked exception. The server GUID and
 * the overwrite flag are written back to the file when they change.
 */
public class SpsConfiguration {
   private static final Log _logger = LogFactory.getLog(SpsConfiguration.class);

   /** System property naming the settings file. */
   public static final String CONFIG_FILE_PROPERTY = "sps.config";
   private static final String CONFIG_FILE_NAME = "sps.properties";

   /** Inventory server (vpxd) SDK URL. */
   private static final String VPXD_URL = "sps.vpxdUrl";
   /** Extension key used to log in to vpxd by certificate. */
   private static final String EXTENSION_KEY = "sps.extensionKey";
   /** PKCS12 key store holding the client key for vpxd. */
   private static final String VC_KEYSTORE_PATH = "sps.vcKeyStorePath";
   private static final String VC_KEYSTORE_PASSWORD = "sps.vcKeyStorePassword";
   /** Certificate file of vpxd; its thumbprint pins the server. */
   private static final String CERT_FILE = "sps.certFile";
   private static final String SPS_KEYSTORE_PASSWORD = "sps.spsKeyStorePassword";
   private static final String SPS_TRUSTSTORE_PASSWORD = "sps.spsTrustStorePassword";
   /** Local port of the SPS web server. */
   private static final String WEB_SERVER_PORT = "sps.webServerPort";
   /** User and password of the managed object browser (/mob) login. */
   private static final String MOB_USER = "sps.mobUser";
   private static final String MOB_PASSWORD = "sps.mobPassword";
   /** Class path resource holding the named QS queries. */
   private static final String QUERY_FILE = "sps.queryFile";
   /** SPS provider GUID in QS (the key SpsQsProvider also writes through UUIDFactory). */
   private static final String SERVER_GUID = "sps.serverGuid";
   private static final String SERVER_GUID_PLACEHOLDER = "##SPS_SERVER_GUID##";
   /** Re-register with QS when already registered (default false). */
   private static final String OVERWRITE_QS_DATA = "sps.overwriteQsData";
   /** Allow the upgrade of old QS data (default false). */
   private static final String UPGRADE_ENABLED = "sps.upgradeEnabled";
   private static final String PBM_SERVER_URL = "sps.pbmServerUrl";
   private static final String COMPLIANCE_TASK_WAIT_SEC = "sps.compliance.taskWaitTimeSec";
   private static final String COMPLIANCE_THREAD_POOL_SIZE = "sps.compliance.threadPoolSize";
   private static final String VC_RECONNECT_PREFIX = "sps.vc.reconnect.";
   private static final String QS_RECONNECT_PREFIX = "sps.qs.reconnect.";
   private static final String RECONNECT_INFINITE = "infinite";
   private static final String RECONNECT_ATTEMPTS = "attempts";
   private static final String RECONNECT_SLEEP_MS = "sleepMs";

   private static final long DEFAULT_COMPLIANCE_TASK_WAIT_SEC = 300;
   private static final int DEFAULT_COMPLIANCE_THREAD_POOL_SIZE = 5;

   /**
    * Touched only under the class lock; null until load first runs, never null after.
    */
   private static Properties _properties = null;
   /** The file the settings came from; null when they cannot be written back. */
   private static File _file = null;
   /**
    * Cached after the first getServerGuid, so the settings are consulted for it once.
    */
   private static String _serverGuid = null;
   /**
    * Volatile because it is read and set without the class lock.
    */
   private static volatile String _vcGuid = null;

   private SpsConfiguration() {
   }

   public static String getVpxdUrl() {
      return getString(VPXD_URL);
   }

   public static String getExtensionKey() {
      return getString(EXTENSION_KEY);
   }

   public static String getVcKeyStorePath() {
      return getString(VC_KEYSTORE_PATH);
   }

   public static String getVcKeyStorePassword() {
      return getString(VC_KEYSTORE_PASSWORD);
   }

   public static String getCertFile() {
      return getString(CERT_FILE);
   }

   public static String getSpsKeyStorePassword() {
      return getString(SPS_KEYSTORE_PASSWORD);
   }

   public static String getSpsTrustStorePassword() {
      return getString(SPS_TRUSTSTORE_PASSWORD);
   }

   /**
    * @return the web server port, or null when none is configured
    */
   public static Integer getWebServerPort() {
      String value = getString(WEB_SERVER_PORT);
      // Blank or absent gives null, never a default port.
      if (value == null) {
         return null;
      }
      try {
         // "8080x" or a value past the int range logs and gives null.
         return Integer.valueOf(value);
      } catch (NumberFormatException e) {
         _logger.error("Invalid value '" + value + "' for " + WEB_SERVER_PORT);
         return null;
      }
   }

   public static String getMobUser() {
      return getString(MOB_USER);
   }

   public static String getMobPassword() {
      return getString(MOB_PASSWORD);
   }

   public static String getQueryFile() {
      return getString(QUERY_FILE);
   }

   public static String getPbmServerUrl() {
      return getString(PBM_SERVER_URL);
   }

   public static boolean isUpgradeEnabled() {
      return getBoolean(UPGRADE_ENABLED, false);
   }

   public static boolean isOverWriteQsData() {
      return getBoolean(OVERWRITE_QS_DATA, false);
   }

   /**
    * Turns off re-registration with QS and keeps that in the settings file, so the next start
    * does not re-register.
    */
   public static synchronized void disableOverWriteQsData() {
      load();
      // Set in memory first, so isOverWriteQsData gives false for this process even when the file
      // cannot be written.
      _properties.setProperty(OVERWRITE_QS_DATA, Boolean.FALSE.toString());
      store(OVERWRITE_QS_DATA, Boolean.FALSE.toString());
   }

   public static long getComplianceTaskWaitTimeInSec() {
      String value = getString(COMPLIANCE_TASK_WAIT_SEC);
      if (value == null) {
         return DEFAULT_COMPLIANCE_TASK_WAIT_SEC;
      }
      try {
         return Long.parseLong(value);
      } catch (NumberFormatException e) {
         _logger.error("Invalid value '" + value + "' for " + COMPLIANCE_TASK_WAIT_SEC
               + ", using " + DEFAULT_COMPLIANCE_TASK_WAIT_SEC);
         return DEFAULT_COMPLIANCE_TASK_WAIT_SEC;
      }
   }

   /**
    * @return the size of the compliance thread pool, at least 1
    */
   public static int getComplianceExecutorThreadPoolSize() {
      int size = getInt(COMPLIANCE_THREAD_POOL_SIZE, DEFAULT_COMPLIANCE_THREAD_POOL_SIZE);
      // An unparsable value already gave 5 in getInt; 0 or less also falls back to 5.
      if (size < 1) {
         _logger.error("Invalid value " + size + " for " + COMPLIANCE_THREAD_POOL_SIZE
               + ", using " + DEFAULT_COMPLIANCE_THREAD_POOL_SIZE);
         return DEFAULT_COMPLIANCE_THREAD_POOL_SIZE;
      }
      return size;
   }

   /**
    * Retry policy for building the vpxd client: 20 attempts, 50 s apart, unless configured.
    */
   public static ReConnectionConfig getVcReConnConfig() {
      // Read from sps.vc.reconnect.infinite, .attempts and .sleepMs; each key falls back to its
      // default on its own.
      return getReConnConfig(VC_RECONNECT_PREFIX, 20, 50000);
   }

   /**
    * Retry policy for building the query service client: 10 attempts, 60 s apart, unless
    * configured.
    */
   public static ReConnectionConfig getQsReConnConfig() {
      // Same keys under sps.qs.reconnect.
      return getReConnConfig(QS_RECONNECT_PREFIX, 10, 60000);
   }

   /**
    * The instance UUID of the inventory server, set once connected to it; null before.
    */
   public static String getVcGuid() {
      return _vcGuid;
   }

   public static void setVcGuid(String vcGuid) {
      _vcGuid = vcGuid;
   }

   /**
    * The GUID of this server as a QS provider. When the settings hold none, or still hold the
    * placeholder, a new one is made and written to the settings file.
    */
   public static synchronized String getServerGuid() {
      if (_serverGuid == null) {
         load();
         String guid = trimToNull(_properties.getProperty(SERVER_GUID));
         // The placeholder counts as no GUID, so it is replaced on first use.
         if (guid == null || guid.equals(SERVER_GUID_PLACEHOLDER)) {
            guid = UUID.randomUUID().toString();
            _logger.info("No server GUID configured, using new GUID " + guid);
            _properties.setProperty(SERVER_GUID, guid);
            // When this write fails, the GUID holds only for this process and the next start makes
            // a different one.
            store(SERVER_GUID, guid);
         }
         _serverGuid = guid;
      }
      return _serverGuid;
   }

   /**
    * Adopts the given GUID and keeps it in the settings file.
    */
   public static synchronized void setServerGuid(String serverGuid) {
      load();
      // A null clears the cache, so the next getServerGuid reads the settings again; the file is
      // left as is.
      _serverGuid = serverGuid;
      // Writes only on a change, so adopting the GUID already kept leaves the file untouched.
      if (serverGuid != null && !serverGuid.equals(_properties.getProperty(SERVER_GUID))) {
         _properties.setProperty(SERVER_GUID, serverGuid);
         store(SERVER_GUID, serverGuid);
      }
   }

   /**
    * Retry policy for building a client.
    */
   public static class ReConnectionConfig {
      private final boolean _infiniteAttempt;
      private final int _attemptNumber;
      private final int _sleepInterval;

      public ReConnectionConfig(boolean infiniteAttempt, int attemptNumber, int sleepInterval) {
         _infiniteAttempt = infiniteAttempt;
         _attemptNumber = attemptNumber;
         _sleepInterval = sleepInterval;
      }

      /**
       * @return true when attempts go on without bound
       */
      public boolean isInifiteAttempt() {
         return _infiniteAttempt;
      }

      public int getAttemptNumber() {
         return _attemptNumber;
      }

      /**
       * @return the pause between attempts, in milliseconds
       */
      public int getSleepInterval() {
         return _sleepInterval;
      }
   }

   private static ReConnectionConfig getReConnConfig(String prefix, int defaultAttempts,
                                                     int defaultSleepInterval) {
      return new ReConnectionConfig(getBoolean(prefix + RECONNECT_INFINITE, false),
            getInt(prefix + RECONNECT_ATTEMPTS, defaultAttempts),
            getInt(prefix + RECONNECT_SLEEP_MS, defaultSleepInterval));
   }

   private static synchronized String getString(String key) {
      load();
      // Blank values count as missing: "sps.webServerPort=" gives null, so the default applies.
      return trimToNull(_properties.getProperty(key));
   }

   private static boolean getBoolean(String key, boolean defaultValue) {
      String value = getString(key);
      // parseBoolean gives false for anything but "true" in any case, so "yes" gives false, not
      // the default.
      return value == null ? defaultValue : Boolean.parseBoolean(value);
   }

   private static int getInt(String key, int defaultValue) {
      String value = getString(key);
      if (value == null) {
         return defaultValue;
      }
      try {
         // Example: "5x" logs and gives the default; leading or trailing blanks were already
         // trimmed.
         return Integer.parseInt(value);
      } catch (NumberFormatException e) {
         _logger.error("Invalid value '" + value + "' for " + key + ", using " + defaultValue);
         return defaultValue;
      }
   }

   private static String trimToNull(String value) {
      if (value == null) {
         return null;
      }
      value = value.trim();
      return value.length() == 0 ? null : value;
   }

   /**
    * Loads the settings once. A file that cannot be found or read leaves the settings empty, so
    * every getter gives its default.
    */
   private static synchronized void load() {
      // Loaded once per process; later edits to the file are never reread.
      if (_properties != null) {
         return;
      }
      _properties = new Properties();
      String configPath = System.getProperty(CONFIG_FILE_PROPERTY);
      try {
         if (configPath != null) {
            // Set before reading, so a named file that does not exist yet still becomes the one
            // store writes, and is created there.
            _file = new File(configPath);
            readFile(_file);
         } else {
            URL url = findOnClassPath();
            if (url == null) {
               _logger.error(CONFIG_FILE_NAME + " not found on the class path and "
                     + CONFIG_FILE_PROPERTY + " not set; using defaults");
               // _file stays null, so changes are only kept in memory.
               return;
            }
            // Only a plain file can be written back; a resource inside a jar is read without a
            // file.
            if ("file".equals(url.getProtocol())) {
               _file = new File(url.toURI());
               readFile(_file);
            } else {
               _logger.warn("Settings " + url + " are read-only; changes will not be kept");
               try (Reader reader = new InputStreamReader(url.openStream(),
                     StandardCharsets.UTF_8)) {
                  _properties.load(reader);
               }
            }
         }
      } catch (Exception e) {
         _logger.error("Failed to read settings, using defaults: ", e);
         // Drops keys read before the failure, so settings are either all loaded or all defaults.
         _properties.clear();
      }
   }

   private static URL findOnClassPath() {
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      URL url = loader == null ? null : loader.getResource(CONFIG_FILE_NAME);
      if (url == null) {
         // Falls back to the loader of this class when the context loader is absent or lacks the
         // file.
         url = SpsConfiguration.class.getClassLoader().getResource(CONFIG_FILE_NAME);
      }
      return url;
   }

   private static void readFile(File file) throws IOException {
      _logger.info("Reading settings from " + file.getAbsolutePath());
      try (InputStream in = Files.newInputStream(file.toPath());
           Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
         _properties.load(reader);
      }
   }

   /**
    * Writes one key into the settings file, replacing its line or appending one. Other lines and
    * comments stay as they are. A failure is logged; the value then holds until the process ends.
    */
   private static void store(String key, String value) {
      if (_file == null) {
         _logger.warn("No writable settings file, " + key + " is not kept");
         return;
      }
      try {
         // A file removed since loading is created anew, holding just this key.
         List<String> lines = _file.exists()
               ? Files.readAllLines(_file.toPath(), StandardCharsets.UTF_8)
               : new ArrayList<String>();
         boolean replaced = false;
         for (int i = 0; i < lines.size(); i++) {
            // Every line with the key is replaced, so duplicates all end up with the new value.
            if (key.equals(keyOf(lines.get(i)))) {
               // Written as key=value whatever separator the old line used.
               lines.set(i, key + "=" + value);
               replaced = true;
            }
         }
         if (!replaced) {
            lines.add(key + "=" + value);
         }
         // Rewrites the whole file; the lines read above are all written back in order.
         Files.write(_file.toPath(), lines, StandardCharsets.UTF_8);
      } catch (IOException e) {
         _logger.error("Failed to write " + key + " to " + _file + ": ", e);
      }
   }

   /**
    * @return the key of a "key=value", "key:value" or "key value" line, or null for a comment
    *         or blank line
    */
   private static String keyOf(String line) {
      String trimmed = line.trim();
      // "#" and "!" start comments in the properties format, so commented-out keys are never
      // replaced.
      if (trimmed.length() == 0 || trimmed.startsWith("#") || trimmed.startsWith("!")) {
         return null;
      }
      int end = 0;
      while (end < trimmed.length()) {
         char c = trimmed.charAt(end);
         // Example: "  sps.serverGuid = abc" gives "sps.serverGuid"; leading blanks are trimmed as
         // Properties does.
         if (c == '=' || c == ':' || Character.isWhitespace(c)) {
            break;
         }
         end++;
      }
      return trimmed.substring(0, end);
   }
}
