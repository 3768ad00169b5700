/*
 * Stand-in for the outside remote-call runtime's VmodlTypeMap: the names of the binding types.
 */
package com.vmware.vim.vmomi.core.types;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Naming rule: a binding type (a class or interface under {@code com.vmware.vim.binding}, outside
 * its {@code impl} mirror) is named by its simple name, with the simple names of enclosing types
 * in front ({@code PropertyCollector.FilterSpec} gives {@code PropertyCollectorFilterSpec}), and
 * prefixed by {@code Sps} for types in {@code binding.sps.profile} and by {@code Datastore} for
 * {@code binding.sps.datastore} ({@code SpsStorageProfile},
 * {@code DatastoreSystemLabelCapability}).
 * An {@code Impl} class in {@code com.vmware.vim.binding.impl.<sub package>} ({@code XImpl},
 * {@code X_Impl.YImpl}) carries the name of the binding type it implements.
 */
public class VmodlTypeMap {

   private static final String BINDING_PACKAGE = "com.vmware.vim.binding";
   private static final String IMPL_PACKAGE = BINDING_PACKAGE + ".impl";

   private final Map<Class<?>, Optional<Class<?>>> _bindingOfImpl =
         new ConcurrentHashMap<Class<?>, Optional<Class<?>>>();
   private final Map<Class<?>, Optional<Class<?>>> _implOfBinding =
         new ConcurrentHashMap<Class<?>, Optional<Class<?>>>();

   private VmodlTypeMap() {
   }

   /** Gives the type map of the process. */
   public static class Factory {

      private static final VmodlTypeMap _map = new VmodlTypeMap();

      private Factory() {
      }

      public static VmodlTypeMap getTypeMap() {
         return _map;
      }
   }

   /**
    * Looks the name up among the binding packages of the current {@link VmodlContext}. A name no
    * local binding class has still gives a type of that name, without a class (the server side
    * may know it).
    */
   public VmodlType getVmodlType(String name) {
      List<Class<?>> classes = VmodlContext.getContext().findBindingClasses(name);
      return new VmodlType(name, classes.isEmpty() ? null : classes.get(0));
   }

   /**
    * @return the type of a binding class or of an Impl class, or null for any other class
    */
   public VmodlType getVmodlType(Class<?> type) {
      Class<?> binding = bindingClassOf(type);
      return binding == null ? null : new VmodlType(wsdlName(binding), binding);
   }

   /**
    * @return the binding type the object is an instance of: for an object of an own class (such
    *         as a served managed object), the most specific binding type it implements
    */
   public VmodlType getDynamicVmodlType(Object obj) {
      Class<?> binding = mostSpecificBindingType(obj.getClass());
      if (binding == null) {
         throw new IllegalArgumentException(obj.getClass().getName()
               + " is of no binding type");
      }
      return new VmodlType(wsdlName(binding), binding);
   }

   /**
    * @return the class that data of the type is created as: for a binding type its Impl class in
    *         the impl mirror package where one exists; else the class itself if it is concrete;
    *         else null
    */
   public Class<?> getImplClass(Class<?> bindingClass) {
      return _implOfBinding.computeIfAbsent(bindingClass,
            b -> Optional.ofNullable(findImplClass(b))).orElse(null);
   }

   static boolean isBindingClass(Class<?> type) {
      String pkg = type.getPackageName();
      return pkg.startsWith(BINDING_PACKAGE + ".") && !isImplPackage(pkg);
   }

   static String wsdlName(Class<?> bindingClass) {
      String pkg = bindingClass.getPackageName();
      String name = bindingClass.getName().substring(pkg.length() + 1).replace("$", "");
      if (inPackage(pkg, BINDING_PACKAGE + ".sps.profile")) {
         return "Sps" + name;
      }
      if (inPackage(pkg, BINDING_PACKAGE + ".sps.datastore")) {
         return "Datastore" + name;
      }
      return name;
   }

   private Class<?> bindingClassOf(Class<?> type) {
      if (isBindingClass(type)) {
         return type;
      }
      if (!isImplPackage(type.getPackageName())) {
         return null;
      }
      return _bindingOfImpl.computeIfAbsent(type,
            t -> Optional.ofNullable(findBindingOfImpl(t))).orElse(null);
   }

   private Class<?> mostSpecificBindingType(Class<?> type) {
      Class<?> own = bindingClassOf(type);
      if (own != null) {
         return own;
      }
      List<Class<?>> candidates = new ArrayList<Class<?>>();
      Deque<Class<?>> queue = new ArrayDeque<Class<?>>();
      Set<Class<?>> seen = new HashSet<Class<?>>();
      queue.add(type);
      while (!queue.isEmpty()) {
         Class<?> t = queue.poll();
         if (!seen.add(t)) {
            continue;
         }
         Class<?> binding = bindingClassOf(t);
         if (binding != null) {
            if (!candidates.contains(binding)) {
               candidates.add(binding);
            }
            continue;
         }
         for (Class<?> i : t.getInterfaces()) {
            queue.add(i);
         }
         if (t.getSuperclass() != null) {
            queue.add(t.getSuperclass());
         }
      }
      for (Class<?> candidate : candidates) {
         boolean mostSpecific = true;
         for (Class<?> other : candidates) {
            if (other != candidate && candidate.isAssignableFrom(other)) {
               mostSpecific = false;
               break;
            }
         }
         if (mostSpecific) {
            return candidate;
         }
      }
      return null;
   }

   /** XImpl gives X, X_Impl$YImpl (or XImpl$YImpl) gives X$Y, in the binding package. */
   private static Class<?> findBindingOfImpl(Class<?> impl) {
      String pkg = impl.getPackageName();
      String[] segments = impl.getName().substring(pkg.length() + 1).split("\\$");
      StringBuilder name = new StringBuilder(BINDING_PACKAGE)
            .append(pkg.substring(IMPL_PACKAGE.length())).append('.');
      for (int i = 0; i < segments.length; i++) {
         String segment = segments[i];
         if (segment.endsWith("_Impl")) {
            segment = segment.substring(0, segment.length() - 5);
         } else if (segment.endsWith("Impl")) {
            segment = segment.substring(0, segment.length() - 4);
         }
         name.append(i == 0 ? "" : "$").append(segment);
      }
      Class<?> binding = load(name.toString(), impl.getClassLoader());
      return binding != null && binding.isAssignableFrom(impl) ? binding : null;
   }

   private static Class<?> findImplClass(Class<?> binding) {
      boolean concrete = !binding.isInterface()
            && !java.lang.reflect.Modifier.isAbstract(binding.getModifiers());
      if (!isBindingClass(binding)) {
         return concrete ? binding : null;
      }
      String pkg = binding.getPackageName();
      String[] segments = binding.getName().substring(pkg.length() + 1).split("\\$");
      List<String> names = new ArrayList<String>();
      names.add(IMPL_PACKAGE + pkg.substring(BINDING_PACKAGE.length()) + ".");
      for (int i = 0; i < segments.length; i++) {
         List<String> longer = new ArrayList<String>();
         for (String prefix : names) {
            String sep = i == 0 ? "" : "$";
            if (i < segments.length - 1) {
               longer.add(prefix + sep + segments[i] + "_Impl");
            }
            longer.add(prefix + sep + segments[i] + "Impl");
         }
         names = longer;
      }
      for (String name : names) {
         Class<?> impl = load(name, binding.getClassLoader());
         if (impl != null && binding.isAssignableFrom(impl)) {
            return impl;
         }
      }
      return concrete ? binding : null;
   }

   private static Class<?> load(String name, ClassLoader loader) {
      try {
         return Class.forName(name, false, loader);
      } catch (ClassNotFoundException | LinkageError e) {
         return null;
      }
   }

   private static boolean isImplPackage(String pkg) {
      return inPackage(pkg, IMPL_PACKAGE);
   }

   private static boolean inPackage(String pkg, String root) {
      return pkg.equals(root) || pkg.startsWith(root + ".");
   }
}
