/*
 * Stand-in for the outside remote-call runtime's VmodlContext: the binding packages a process
 * knows, and the XML marshallers for their data objects.
 */
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.vmomi.core.soap.Marshaller;
import com.vmware.vim.vmomi.core.soap.Unmarshaller;
import com.vmware.vim.vmomi.core.soap.impl.DataObjectXmlCodec;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Binding types are found by wsdl name (see {@link VmodlTypeMap}) among the classes of the
 * packages given to {@link #initContext(String[])} and their sub packages, plus
 * {@code com.vmware.vim.binding.vmodl}, which every context knows. When two classes share a name,
 * the one in the earlier given package comes first.
 */
public class VmodlContext {

   private static final String VMODL_PACKAGE = "com.vmware.vim.binding.vmodl";

   private static Log _logger = LogFactory.getLog(VmodlContext.class);
   private static volatile VmodlContext _context;

   private final List<String> _packages = new ArrayList<String>();
   private final ClassLoader _loader;
   private Map<String, List<Class<?>>> _classesByName;

   private VmodlContext(String[] packages, ClassLoader loader) {
      _loader = loader;
      _packages.add(VMODL_PACKAGE);
      for (String pkg : packages) {
         if (!covered(pkg)) {
            _packages.add(pkg);
         }
      }
   }

   /** Makes a context over the binding packages and makes it the context of the process. */
   public static VmodlContext initContext(String[] packages) {
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      _context = new VmodlContext(packages,
            loader != null ? loader : VmodlContext.class.getClassLoader());
      _logger.debug("Vmodl context over " + _context._packages);
      return _context;
   }

   /** @throws IllegalStateException before {@link #initContext(String[])} */
   public static VmodlContext getContext() {
      VmodlContext context = _context;
      if (context == null) {
         throw new IllegalStateException("VmodlContext.initContext has not been called");
      }
      return context;
   }

   public Marshaller createMarshaller(VmodlVersion version) {
      return new DataObjectXmlCodec(this, _loader);
   }

   /** The marshaller of documents stored in the query service (same format). */
   public Marshaller createQSMarshaller(VmodlVersion version) {
      return new DataObjectXmlCodec(this, _loader);
   }

   /** @param loader resolves Java class names in documents; null for the context's loader */
   public Unmarshaller createQSResponseUnmarshaller(VmodlVersion version, ClassLoader loader) {
      return new DataObjectXmlCodec(this, loader != null ? loader : _loader);
   }

   /** @return the binding classes with the wsdl name, first the one of the earliest package */
   public List<Class<?>> findBindingClasses(String wsdlName) {
      List<Class<?>> classes = classesByName().get(wsdlName);
      return classes == null ? Collections.<Class<?>>emptyList() : classes;
   }

   private boolean covered(String pkg) {
      for (String known : _packages) {
         if (pkg.equals(known) || pkg.startsWith(known + ".")) {
            return true;
         }
      }
      return false;
   }

   private synchronized Map<String, List<Class<?>>> classesByName() {
      if (_classesByName == null) {
         Map<String, List<Class<?>>> index = new HashMap<String, List<Class<?>>>();
         for (String pkg : _packages) {
            for (String className : classNames(pkg)) {
               Class<?> type;
               try {
                  type = Class.forName(className, false, _loader);
               } catch (ClassNotFoundException | LinkageError e) {
                  _logger.debug("Skipping " + className + ": " + e);
                  continue;
               }
               if (VmodlTypeMap.isBindingClass(type) && !type.isAnonymousClass()
                     && !type.isLocalClass() && !type.isSynthetic()) {
                  index.computeIfAbsent(VmodlTypeMap.wsdlName(type),
                        name -> new ArrayList<Class<?>>()).add(type);
               }
            }
         }
         _classesByName = index;
      }
      return _classesByName;
   }

   /** @return the names of the classes in the package and its sub packages, sorted */
   private TreeSet<String> classNames(String pkg) {
      TreeSet<String> names = new TreeSet<String>();
      String path = pkg.replace('.', '/');
      try {
         Enumeration<URL> urls = _loader.getResources(path);
         while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if ("file".equals(url.getProtocol())) {
               Path dir = Paths.get(url.toURI());
               try (Stream<Path> files = Files.walk(dir)) {
                  files.map(file -> dir.relativize(file).toString())
                        .filter(file -> file.endsWith(".class"))
                        .forEach(file -> names.add(pkg + "." + className(
                              file.replace(File.separatorChar, '/'))));
               }
            } else if ("jar".equals(url.getProtocol())) {
               URLConnection connection = url.openConnection();
               connection.setUseCaches(false);
               try (JarFile jar = ((JarURLConnection) connection).getJarFile()) {
                  for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                     String entry = e.nextElement().getName();
                     if (entry.startsWith(path + "/") && entry.endsWith(".class")) {
                        names.add(className(entry));
                     }
                  }
               }
            } else {
               _logger.warn("Cannot list the classes of " + url);
            }
         }
      } catch (IOException | URISyntaxException e) {
         throw new IllegalStateException("Cannot list the classes of package " + pkg, e);
      }
      return names;
   }

   private static String className(String classFile) {
      return classFile.substring(0, classFile.length() - ".class".length()).replace('/', '.');
   }
}
