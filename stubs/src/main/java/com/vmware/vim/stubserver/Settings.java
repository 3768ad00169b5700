/*
 * Stand-in program part (the inventory server and query service can't be had): the settings of
 * the stand-in inventory server, read from settings.properties in its inventory folder.
 */
package com.vmware.vim.stubserver;

import com.vmware.vim.binding.vim.AuthorizationManager;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Keys of settings.properties:
 * <ul>
 * <li>{@code instanceUuid}: the instance uuid of the inventory server (about.instanceUuid, the
 * server GUID of its references and the provider name of the inventory documents)</li>
 * <li>{@code rootFolder}: moid of the root folder</li>
 * <li>{@code role.<id>.name}, {@code role.<id>.privileges}: a role (integer id) and its privilege
 * ids, comma separated</li>
 * <li>{@code user.<name>.password}, {@code user.<name>.roles}: a user who may log in with that
 * password, and the ids of the roles the user has, comma separated</li>
 * <li>{@code extension.<key>.roles}: an extension key that may log in by certificate, and its
 * role ids</li>
 * </ul>
 */
final class Settings {

   static final String FILE_NAME = "settings.properties";

   private static final String ROLE = "role.";
   private static final String USER = "user.";
   private static final String EXTENSION = "extension.";
   private static final String NAME = ".name";
   private static final String PRIVILEGES = ".privileges";
   private static final String PASSWORD = ".password";
   private static final String ROLES = ".roles";

   private final String _instanceUuid;
   private final String _rootFolder;
   private final Map<Integer, String> _roleNames = new TreeMap<Integer, String>();
   private final Map<Integer, String[]> _rolePrivileges = new TreeMap<Integer, String[]>();
   private final Map<String, String> _passwords = new HashMap<String, String>();
   private final Map<String, int[]> _userRoles = new HashMap<String, int[]>();
   private final Map<String, int[]> _extensionRoles = new HashMap<String, int[]>();

   private Settings(Properties props) {
      _instanceUuid = required(props, "instanceUuid");
      _rootFolder = required(props, "rootFolder");
      for (String key : props.stringPropertyNames()) {
         String value = props.getProperty(key).trim();
         if (key.startsWith(ROLE) && key.endsWith(PRIVILEGES)) {
            _rolePrivileges.put(roleId(key, PRIVILEGES), split(value));
         } else if (key.startsWith(ROLE) && key.endsWith(NAME)) {
            _roleNames.put(roleId(key, NAME), value);
         } else if (key.startsWith(USER) && key.endsWith(PASSWORD)) {
            _passwords.put(middle(key, USER, PASSWORD), value);
         } else if (key.startsWith(USER) && key.endsWith(ROLES)) {
            _userRoles.put(middle(key, USER, ROLES), roleIds(key, value));
         } else if (key.startsWith(EXTENSION) && key.endsWith(ROLES)) {
            _extensionRoles.put(middle(key, EXTENSION, ROLES), roleIds(key, value));
         } else if (!key.equals("instanceUuid") && !key.equals("rootFolder")) {
            throw new IllegalArgumentException("Unknown setting " + key);
         }
      }
      for (Map<String, int[]> holders : Arrays.asList(_userRoles, _extensionRoles)) {
         for (Map.Entry<String, int[]> entry : holders.entrySet()) {
            for (int id : entry.getValue()) {
               if (!_rolePrivileges.containsKey(id)) {
                  throw new IllegalArgumentException("Role " + id + " of " + entry.getKey()
                        + " has no " + ROLE + id + PRIVILEGES);
               }
            }
         }
      }
      for (String user : _passwords.keySet()) {
         if (!_userRoles.containsKey(user)) {
            throw new IllegalArgumentException("User " + user + " has no " + USER + user + ROLES);
         }
      }
   }

   /** Reads settings.properties of the inventory folder. */
   static Settings load(Path folder) throws IOException {
      Properties props = new Properties();
      try (Reader in = Files.newBufferedReader(folder.resolve(FILE_NAME), StandardCharsets.UTF_8)) {
         props.load(in);
      }
      return new Settings(props);
   }

   String getInstanceUuid() {
      return _instanceUuid;
   }

   String getRootFolder() {
      return _rootFolder;
   }

   /** @return the role ids of the user, or null when the user or password is wrong */
   int[] checkUser(String userName, String password) {
      String expected = userName == null ? null : _passwords.get(userName);
      if (expected == null || !expected.equals(password)) {
         return null;
      }
      return _userRoles.get(userName).clone();
   }

   /** @return the role ids of the extension, or null when the key is unknown */
   int[] checkExtension(String extensionKey) {
      int[] roles = extensionKey == null ? null : _extensionRoles.get(extensionKey);
      return roles == null ? null : roles.clone();
   }

   /** @return every role with its privileges, by role id */
   AuthorizationManager.Role[] getRoles() {
      AuthorizationManager.Role[] roles = new AuthorizationManager.Role[_rolePrivileges.size()];
      int i = 0;
      for (Map.Entry<Integer, String[]> entry : _rolePrivileges.entrySet()) {
         AuthorizationManager.Role role = new AuthorizationManager.Role();
         role.setRoleId(entry.getKey());
         role.setPrivilege(entry.getValue().clone());
         roles[i++] = role;
      }
      return roles;
   }

   /** @return the role's name from the settings, or its id */
   String getRoleName(int roleId) {
      String name = _roleNames.get(roleId);
      return name == null ? String.valueOf(roleId) : name;
   }

   private static String required(Properties props, String key) {
      String value = props.getProperty(key);
      if (value == null || value.trim().isEmpty()) {
         throw new IllegalArgumentException("Missing setting " + key);
      }
      return value.trim();
   }

   private static int roleId(String key, String suffix) {
      String id = middle(key, ROLE, suffix);
      try {
         return Integer.parseInt(id);
      } catch (NumberFormatException e) {
         throw new IllegalArgumentException("Role id " + id + " of " + key + " is no integer");
      }
   }

   private static int[] roleIds(String key, String value) {
      String[] ids = split(value);
      int[] roles = new int[ids.length];
      for (int i = 0; i < ids.length; i++) {
         try {
            roles[i] = Integer.parseInt(ids[i]);
         } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Role id " + ids[i] + " of " + key
                  + " is no integer");
         }
      }
      return roles;
   }

   private static String middle(String key, String prefix, String suffix) {
      if (key.length() <= prefix.length() + suffix.length()) {
         throw new IllegalArgumentException("Setting " + key + " names nothing");
      }
      return key.substring(prefix.length(), key.length() - suffix.length());
   }

   private static String[] split(String value) {
      if (value.isEmpty()) {
         return new String[0];
      }
      String[] parts = value.split(",");
      for (int i = 0; i < parts.length; i++) {
         parts[i] = parts[i].trim();
      }
      return parts;
   }
}
