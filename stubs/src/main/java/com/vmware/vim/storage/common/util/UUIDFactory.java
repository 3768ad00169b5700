/*
 * Stand-in for the outside type com.vmware.vim.storage.common.util.UUIDFactory: gives the server
 * GUID in force, kept in a properties file.
 */
package com.vmware.vim.storage.common.util;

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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Source of a server GUID.
 */
public interface UUIDFactory {

   /**
    * @return the server GUID in force
    */
   String getServerGuid();

   /**
    * Keeps the GUID under a key of a properties file. The file is the given path when it exists,
    * else the resource of that name on the class path (when it is a plain file).
    * {@link #getServerGuid()} writes the given GUID into the file when the key is missing, empty
    * or still holds the default value, and returns it; when the file already holds another GUID,
    * that one stays in force and is returned. Without a file, the given GUID is in force.
    */
   class PropertyFileBased implements UUIDFactory {
      private static final Log _logger = LogFactory.getLog(PropertyFileBased.class);

      private final String _propFile;
      private final String _key;
      private final String _defaultValue;
      private final String _uuid;

      /**
       * @param propFile path or class path name of the properties file
       * @param key the key holding the GUID
       * @param defaultValue the placeholder value meaning "no GUID yet"
       * @param uuid the GUID to keep when there is none yet
       */
      public PropertyFileBased(String propFile, String key, String defaultValue, String uuid) {
         _propFile = propFile;
         _key = key;
         _defaultValue = defaultValue;
         _uuid = uuid;
      }

      @Override
      public synchronized String getServerGuid() {
         File file = findFile();
         if (file == null) {
            _logger.warn("Properties file " + _propFile + " not found; GUID " + _uuid
                  + " is not kept");
            return _uuid;
         }
         try {
            Properties properties = new Properties();
            try (InputStream in = Files.newInputStream(file.toPath());
                 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
               properties.load(reader);
            }
            String current = properties.getProperty(_key);
            current = current == null ? "" : current.trim();
            if (current.length() > 0 && !current.equals(_defaultValue)) {
               return current;
            }
            writeValue(file, _uuid);
            return _uuid;
         } catch (IOException e) {
            _logger.error("Failed to keep GUID in " + file + ": ", e);
            return _uuid;
         }
      }

      private File findFile() {
         File file = new File(_propFile);
         if (file.isFile()) {
            return file;
         }
         ClassLoader loader = Thread.currentThread().getContextClassLoader();
         URL url = loader == null ? null : loader.getResource(_propFile);
         if (url == null) {
            url = PropertyFileBased.class.getClassLoader().getResource(_propFile);
         }
         if (url == null || !"file".equals(url.getProtocol())) {
            return null;
         }
         try {
            return new File(url.toURI());
         } catch (Exception e) {
            return null;
         }
      }

      /**
       * Replaces the key's line, or appends one; other lines stay as they are.
       */
      private void writeValue(File file, String value) throws IOException {
         List<String> lines = new ArrayList<String>(
               Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
         boolean replaced = false;
         for (int i = 0; i < lines.size(); i++) {
            if (_key.equals(keyOf(lines.get(i)))) {
               lines.set(i, _key + "=" + value);
               replaced = true;
            }
         }
         if (!replaced) {
            lines.add(_key + "=" + value);
         }
         Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
      }

      private static String keyOf(String line) {
         String trimmed = line.trim();
         if (trimmed.length() == 0 || trimmed.startsWith("#") || trimmed.startsWith("!")) {
            return null;
         }
         int end = 0;
         while (end < trimmed.length()) {
            char c = trimmed.charAt(end);
            if (c == '=' || c == ':' || Character.isWhitespace(c)) {
               break;
            }
            end++;
         }
         return trimmed.substring(0, end);
      }
   }
}
