/*
 * Stand-in runtime part: the request of a remote call as it travels (Java-serialized in an HTTP
 * POST) from a client stub to the adapter server.
 */
package com.vmware.vim.vmomi.core.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

public class RemoteCall implements Serializable {

   private static final long serialVersionUID = 1L;

   private final ManagedObjectReference _target;
   private final String _methodName;
   private final String[] _parameterTypes;
   private final Object[] _args;
   private final String _sessionCookie;

   /**
    * @param parameterTypes {@link Class#getName()} of each parameter, without a trailing Future
    * @param sessionCookie the caller's session cookie, or null
    */
   public RemoteCall(ManagedObjectReference target, String methodName, String[] parameterTypes,
         Object[] args, String sessionCookie) {
      _target = target;
      _methodName = methodName;
      _parameterTypes = parameterTypes;
      _args = args;
      _sessionCookie = sessionCookie;
   }

   public ManagedObjectReference getTarget() {
      return _target;
   }

   public String getMethodName() {
      return _methodName;
   }

   public String[] getParameterTypes() {
      return _parameterTypes;
   }

   public Object[] getArgs() {
      return _args;
   }

   public String getSessionCookie() {
      return _sessionCookie;
   }

   /**
    * Reads one serialized object, resolving classes through the thread's context class loader
    * first (so that callers in a child class loader, such as jshell, find their classes).
    */
   public static Object readObject(InputStream in) throws IOException, ClassNotFoundException {
      ObjectInputStream ois = new ObjectInputStream(in) {
         @Override
         protected Class<?> resolveClass(ObjectStreamClass desc)
               throws IOException, ClassNotFoundException {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader != null) {
               try {
                  return Class.forName(desc.getName(), false, loader);
               } catch (ClassNotFoundException e) {
                  // fall back to the default resolution below
               }
            }
            return super.resolveClass(desc);
         }
      };
      return ois.readObject();
   }

   @Override
   public String toString() {
      return _target + "." + _methodName;
   }
}
