/*
 * Stand-in program part (the inventory server and query service can't be had): reads the
 * inventory folder of the stand-in server into its document store and keeps up with changes.
 */
package com.vmware.vim.stubserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;

/**
 * Layout: {@code vc/*.xml} are documents of the inventory server, owned by the provider named by
 * the instance uuid; {@code vasa/<providerUuid>/*.xml} are documents of that storage provider.
 * Each document is stored under the qs:id of its root. A scan stores added and changed files and
 * removes the documents of removed files. A file that cannot be read as a document is logged and
 * left out (a document it held before stays) until it changes again.
 */
final class InventoryFolder {

   static final String VC_FOLDER = "vc";
   static final String VASA_FOLDER = "vasa";

   private static Log _logger = LogFactory.getLog(InventoryFolder.class);

   private final Path _folder;
   private final String _instanceUuid;
   private final DocumentStore _store;
   private final Map<Path, FileState> _files = new HashMap<Path, FileState>();

   /** What a scan saw of a file, and the document stored from it. */
   private static final class FileState {

      private final FileTime _modified;
      private final long _size;
      private final byte[] _content;
      private final URI _storedUri;

      private FileState(BasicFileAttributes attrs, byte[] content, URI storedUri) {
         _modified = attrs.lastModifiedTime();
         _size = attrs.size();
         _content = content;
         _storedUri = storedUri;
      }

      private boolean isUnchanged(BasicFileAttributes attrs) {
         return _modified.equals(attrs.lastModifiedTime()) && _size == attrs.size();
      }
   }

   InventoryFolder(Path folder, String instanceUuid, DocumentStore store) {
      _folder = folder;
      _instanceUuid = instanceUuid;
      _store = store;
   }

   /** Brings the store up to date with the folder. */
   synchronized void scan() {
      Map<Path, String> found = new LinkedHashMap<Path, String>();
      for (Path file : list(_folder.resolve(VC_FOLDER), false)) {
         found.put(file, _instanceUuid);
      }
      for (Path providerFolder : list(_folder.resolve(VASA_FOLDER), true)) {
         for (Path file : list(providerFolder, false)) {
            found.put(file, providerFolder.getFileName().toString());
         }
      }
      for (Map.Entry<Path, String> entry : found.entrySet()) {
         scanFile(entry.getKey(), entry.getValue());
      }
      for (Iterator<Map.Entry<Path, FileState>> it = _files.entrySet().iterator();
            it.hasNext();) {
         Map.Entry<Path, FileState> entry = it.next();
         if (!found.containsKey(entry.getKey()) || !Files.exists(entry.getKey())) {
            if (entry.getValue()._storedUri != null) {
               _store.remove(entry.getValue()._storedUri);
            }
            it.remove();
         }
      }
   }

   private void scanFile(Path file, String provider) {
      FileState old = _files.get(file);
      BasicFileAttributes attrs;
      byte[] content;
      try {
         attrs = Files.readAttributes(file, BasicFileAttributes.class);
         if (old != null && old.isUnchanged(attrs)) {
            return;
         }
         content = Files.readAllBytes(file);
      } catch (NoSuchFileException e) {
         return;
      } catch (IOException e) {
         _logger.warn("Cannot read " + file + ": " + e);
         return;
      }
      URI oldUri = old == null ? null : old._storedUri;
      if (old != null && Arrays.equals(old._content, content)) {
         _files.put(file, new FileState(attrs, content, oldUri));
         return;
      }
      XdmNode document = null;
      URI uri = null;
      try {
         document = _store.parse(new InputSource(new ByteArrayInputStream(content)),
               file.toUri().toString());
         String qsId = DocumentStore.getQsId(document);
         if (qsId == null) {
            _logger.warn("Left out " + file + ": its root has no qs:id");
         } else {
            uri = new URI(qsId);
         }
      } catch (SaxonApiException | URISyntaxException e) {
         _logger.warn("Left out " + file + ": " + e.getMessage());
      }
      if (uri == null) {
         _files.put(file, new FileState(attrs, content, oldUri));
         return;
      }
      if (oldUri != null && !oldUri.equals(uri)) {
         _store.remove(oldUri);
      }
      boolean stored = _store.put(provider, uri, document);
      _files.put(file, new FileState(attrs, content, stored ? uri : null));
   }

   /** @return the sub folders, or the *.xml files, of the folder, by name; none if it is absent */
   private static List<Path> list(Path folder, boolean folders) {
      List<Path> paths = new ArrayList<Path>();
      if (!Files.isDirectory(folder)) {
         return paths;
      }
      try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
         for (Path path : stream) {
            if (folders ? Files.isDirectory(path)
                  : Files.isRegularFile(path) && path.getFileName().toString().endsWith(".xml")) {
               paths.add(path);
            }
         }
      } catch (IOException e) {
         _logger.warn("Cannot list " + folder + ": " + e);
      }
      Collections.sort(paths);
      return paths;
   }
}
