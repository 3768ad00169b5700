/*
 * Stand-in for the outside remote-call runtime's VmodlVersionMap: the binding versions by version
 * class.
 */
package com.vmware.vim.vmomi.core.types;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VmodlVersionMap {

   private final Map<Class<?>, VmodlVersion> _versions =
         new ConcurrentHashMap<Class<?>, VmodlVersion>();

   private VmodlVersionMap() {
   }

   /** Gives the version map of the process. */
   public static class Factory {

      private static final VmodlVersionMap _map = new VmodlVersionMap();

      private Factory() {
      }

      public static VmodlVersionMap getVmodlVersionMap() {
         return _map;
      }
   }

   /** @return the version whose version class is the given one */
   public VmodlVersion getVersion(Class<?> versionClass) {
      return _versions.computeIfAbsent(versionClass, VmodlVersion::new);
   }
}
