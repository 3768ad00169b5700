/*
 * Stand-in program part (the inventory server and query service can't be had): the stand-in
 * query service's TagManager, keeping tag categories, their tags and the tags' attachments.
 */
package com.vmware.vim.stubserver;

import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.dataservice.fault.URINotFoundFault;
import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.query.client.provider.impl.ProviderClientImpl;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.s9api.SaxonApiException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;

/**
 * Category names are unique, and tag names within their category. Categories and tags are served
 * as managed objects (category-N, tag-N) and kept, with the attachments, for the life of the
 * server. Each is also a document of the query collection, its elements in the namespace
 * {@value DocumentStore#QS_NAMESPACE} (prefix qs below), with no whitespace between them:
 * <pre>
 * &lt;qs:Category qs:id="urn:vmomi:Category:category-1:UUID"&gt;
 *    &lt;qs:name&gt;..&lt;/qs:name&gt;&lt;qs:description&gt;..&lt;/qs:description&gt;
 *    &lt;qs:cardinality&gt;multiple&lt;/qs:cardinality&gt;
 * &lt;/qs:Category&gt;
 * &lt;qs:Tag qs:id="urn:vmomi:Tag:tag-2:UUID"&gt;
 *    &lt;qs:name&gt;..&lt;/qs:name&gt;&lt;qs:description&gt;..&lt;/qs:description&gt;
 *    &lt;qs:category&gt;urn:vmomi:Category:category-1:UUID&lt;/qs:category&gt;
 *    &lt;qs:attachedTo&gt;urn:vmomi:Datastore:datastore-11:UUID&lt;/qs:attachedTo&gt;...
 * &lt;/qs:Tag&gt;
 * </pre>
 * (UUID: the instance uuid; a missing description or cardinality leaves its element out).
 */
final class QsTagManager extends ManagedObjectBase implements TagManager {

   private static Log _logger = LogFactory.getLog(QsTagManager.class);

   private final String _instanceUuid;
   private final DocumentStore _store;
   private final Sessions _sessions;
   private final AdapterServer _adapterServer;

   /** Guards the fields below. */
   private final Object _lock = new Object();
   private final Map<String, QsCategory> _categories = new LinkedHashMap<String, QsCategory>();
   private final Map<String, QsTag> _tags = new LinkedHashMap<String, QsTag>();
   private final Map<URI, Set<QsTag>> _attachments = new LinkedHashMap<URI, Set<QsTag>>();
   private int _count = 0;

   QsTagManager(String instanceUuid, DocumentStore store, Sessions sessions,
         AdapterServer adapterServer) {
      super(ProviderClientImpl.TAG_MANAGER, null);
      _instanceUuid = instanceUuid;
      _store = store;
      _sessions = sessions;
      _adapterServer = adapterServer;
   }

   @Override
   public ManagedObjectReference createCategory(CategoryInfo info) throws AlreadyExistsFault {
      _sessions.requireQueryServiceLogin(_getRef());
      if (info == null || info.getName() == null) {
         throw new InvalidArgument("info");
      }
      QsCategory category;
      synchronized (_lock) {
         for (QsCategory existing : _categories.values()) {
            if (existing.getName().equals(info.getName())) {
               throw alreadyExists("Category " + info.getName());
            }
         }
         category = new QsCategory("category-" + (++_count), _instanceUuid, this, _sessions,
               info.getName(), info.getDescription(), info.getCardinality());
         _categories.put(category._getRef().getValue(), category);
         _adapterServer.registerManagedObject(category);
         publish(category.getQsId(), category.toXml());
      }
      _logger.info("Category " + info.getName() + " created as " + category._getRef().getValue());
      return category._getRef();
   }

   @Override
   public ManagedObjectReference[] enumerateCategories() {
      _sessions.requireQueryServiceLogin(_getRef());
      synchronized (_lock) {
         List<ManagedObjectReference> refs = new ArrayList<ManagedObjectReference>();
         for (QsCategory category : _categories.values()) {
            refs.add(category._getRef());
         }
         return refs.toArray(new ManagedObjectReference[0]);
      }
   }

   @Override
   public ManagedObjectReference[] queryTagsByCategory(ManagedObjectReference category) {
      _sessions.requireQueryServiceLogin(_getRef());
      synchronized (_lock) {
         QsCategory owner = category == null ? null : _categories.get(category.getValue());
         if (owner == null) {
            throw new ManagedObjectNotFound(category);
         }
         List<ManagedObjectReference> refs = new ArrayList<ManagedObjectReference>();
         for (QsTag tag : _tags.values()) {
            if (tag.getOwner() == owner) {
               refs.add(tag._getRef());
            }
         }
         return refs.toArray(new ManagedObjectReference[0]);
      }
   }

   @Override
   public void attachTagsToObject(URI object, ManagedObjectReference[] tag) {
      _sessions.requireQueryServiceLogin(_getRef());
      if (object == null || tag == null) {
         throw new InvalidArgument(object == null ? "object" : "tag");
      }
      synchronized (_lock) {
         List<QsTag> tags = new ArrayList<QsTag>();
         for (ManagedObjectReference ref : tag) {
            QsTag found = ref == null ? null : _tags.get(ref.getValue());
            if (found == null) {
               throw new ManagedObjectNotFound(ref);
            }
            tags.add(found);
         }
         Set<QsTag> attached = _attachments.get(object);
         if (attached == null) {
            attached = new LinkedHashSet<QsTag>();
            _attachments.put(object, attached);
         }
         for (QsTag found : tags) {
            if (attached.add(found)) {
               publish(found.getQsId(), found.toXml(attachedTo(found)));
               _logger.info("Tag " + found.getName() + " attached to " + object);
            }
         }
      }
   }

   @Override
   public ManagedObjectReference[] queryAttachedTags(URI object) throws URINotFoundFault {
      _sessions.requireQueryServiceLogin(_getRef());
      synchronized (_lock) {
         Set<QsTag> attached = object == null ? null : _attachments.get(object);
         if (attached == null) {
            if (object == null || !_store.contains(object.toString())) {
               URINotFoundFault fault = new URINotFoundFault();
               fault.setMessage("No object " + object);
               throw fault;
            }
            return new ManagedObjectReference[0];
         }
         List<ManagedObjectReference> refs = new ArrayList<ManagedObjectReference>();
         for (QsTag tag : attached) {
            refs.add(tag._getRef());
         }
         return refs.toArray(new ManagedObjectReference[0]);
      }
   }

   /** Makes a tag of the category (for Category.createTag). */
   ManagedObjectReference createTag(QsCategory category, TagInfo info) throws AlreadyExistsFault {
      if (info == null || info.getName() == null) {
         throw new InvalidArgument("info");
      }
      QsTag tag;
      synchronized (_lock) {
         for (QsTag existing : _tags.values()) {
            if (existing.getOwner() == category && existing.getName().equals(info.getName())) {
               throw alreadyExists("Tag " + info.getName() + " of category "
                     + category.getName());
            }
         }
         tag = new QsTag("tag-" + (++_count), _instanceUuid, _sessions, category,
               info.getName(), info.getDescription());
         _tags.put(tag._getRef().getValue(), tag);
         _adapterServer.registerManagedObject(tag);
         publish(tag.getQsId(), tag.toXml(new ArrayList<URI>()));
      }
      _logger.info("Tag " + info.getName() + " of category " + category.getName()
            + " created as " + tag._getRef().getValue());
      return tag._getRef();
   }

   /** Call with the lock held. */
   private List<URI> attachedTo(QsTag tag) {
      List<URI> objects = new ArrayList<URI>();
      for (Map.Entry<URI, Set<QsTag>> entry : _attachments.entrySet()) {
         if (entry.getValue().contains(tag)) {
            objects.add(entry.getKey());
         }
      }
      return objects;
   }

   private void publish(String qsId, String xml) {
      try {
         _store.putTagDocument(qsId, _store.parse(new InputSource(new StringReader(xml)), qsId));
      } catch (SaxonApiException e) {
         throw new IllegalStateException("Tag document " + qsId + " does not parse", e);
      }
   }

   private static AlreadyExistsFault alreadyExists(String what) {
      AlreadyExistsFault fault = new AlreadyExistsFault();
      fault.setMessage(what + " exists already");
      return fault;
   }

   /** @return the text with the XML special characters escaped */
   static String escape(String text) {
      if (text == null) {
         return "";
      }
      return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;");
   }
}
