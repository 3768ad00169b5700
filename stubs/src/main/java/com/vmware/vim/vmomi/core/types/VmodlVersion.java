/*
 * Stand-in for the outside remote-call runtime's VmodlVersion: a binding version, known by its
 * version class.
 */
package com.vmware.vim.vmomi.core.types;

public class VmodlVersion {

   private final Class<?> _versionClass;

   public VmodlVersion(Class<?> versionClass) {
      _versionClass = versionClass;
   }

   public Class<?> getVersionClass() {
      return _versionClass;
   }

   @Override
   public String toString() {
      return "VmodlVersion[" + _versionClass.getName() + "]";
   }
}
