/*
 * Stand-in program part (the inventory server and query service can't be had): the documents the
 * stand-in query service holds, with each provider's change feed, and the default collection its
 * queries run over.
 */
package com.vmware.vim.stubserver;

import com.vmware.vim.query.client.exception.ValidationException;
import com.vmware.vim.query.core.provider.AtomFeedEntry;
import com.vmware.vim.query.core.provider.pull.PullAtomFeed;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.Resource;
import net.sf.saxon.resource.ExplicitCollection;
import net.sf.saxon.resource.XmlResource;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.trans.XPathException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Documents are kept by URI, each owned by one provider, whose feed records its CREATE, EDIT and
 * DELETE. Tag documents are kept apart: they belong to no feed. Every document is in the default
 * collection of the queries compiled with the store's processor ({@code collection()} without an
 * argument), which sees each change at once. A document whose root's local name starts with
 * {@code License} is refused: the store holds no licence data.
 */
final class DocumentStore {

   static final String QS_NAMESPACE = "urn:vmware:queryservice";
   static final QName QS_ID = new QName(QS_NAMESPACE, "id");

   private static final String COLLECTION_URI = "urn:vmware:queryservice:documents";
   private static final String LICENSE_PREFIX = "License";

   private static Log _logger = LogFactory.getLog(DocumentStore.class);

   /** Told of every stored, replaced and removed document. */
   interface Listener {

      /** @param document the new document, or null when it was removed */
      void documentChanged(String uri, XdmNode document);
   }

   /** A document and its owner. */
   private static final class Stored {

      private final String _provider;
      private final XdmNode _document;

      private Stored(String provider, XdmNode document) {
         _provider = provider;
         _document = document;
      }
   }

   private final Processor _processor;
   /** Read without the lock by contains(); written under it. */
   private final Map<String, Stored> _documents = new ConcurrentHashMap<String, Stored>();
   private final Map<String, XdmNode> _tagDocuments = new HashMap<String, XdmNode>();
   private final Map<String, ProviderFeed> _feeds = new HashMap<String, ProviderFeed>();
   private final List<Listener> _listeners = new CopyOnWriteArrayList<Listener>();
   private List<Resource> _collection;

   /** Makes the store's documents the default collection of the processor's queries. */
   DocumentStore(Processor processor) {
      _processor = processor;
      final Configuration config = processor.getUnderlyingConfiguration();
      config.setDefaultCollection(COLLECTION_URI);
      config.setCollectionFinder((context, collectionUri) -> {
         if (!COLLECTION_URI.equals(collectionUri)) {
            throw new XPathException("Unknown collection " + collectionUri + "; the documents are"
                  + " in the default collection", "FODC0002");
         }
         return new ExplicitCollection(config, COLLECTION_URI, getCollection());
      });
   }

   void addListener(Listener listener) {
      _listeners.add(listener);
   }

   /**
    * Parses a document (namespace aware, no DOCTYPE allowed).
    *
    * @param systemId the document's URI, or null
    */
   XdmNode parse(InputSource input, String systemId) throws SaxonApiException {
      try {
         SAXParserFactory factory = SAXParserFactory.newInstance();
         factory.setNamespaceAware(true);
         factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         XMLReader reader = factory.newSAXParser().getXMLReader();
         SAXSource source = new SAXSource(reader, input);
         source.setSystemId(systemId);
         return _processor.newDocumentBuilder().build(source);
      } catch (SaxonApiException e) {
         throw e;
      } catch (Exception e) {
         throw new SaxonApiException(e);
      }
   }

   /** @return the root element of the document, or null */
   static XdmNode getRoot(XdmNode document) {
      for (XdmNode child : document.children()) {
         if (child.getNodeKind() == XdmNodeKind.ELEMENT) {
            return child;
         }
      }
      return null;
   }

   /** @return the qs:id of the document's root, or null */
   static String getQsId(XdmNode document) {
      XdmNode root = getRoot(document);
      return root == null ? null : root.getAttributeValue(QS_ID);
   }

   /**
    * Stores the document under the URI, replacing the one stored there, as a document of the
    * provider: a CREATE (or, when the provider had it already, an EDIT) of its feed. A document
    * that moves to another provider is a DELETE in the old provider's feed.
    *
    * @return false when the document was refused (a licence document)
    */
   synchronized boolean put(String provider, URI uri, XdmNode document) {
      String key = uri.toString();
      XdmNode root = getRoot(document);
      if (root == null || root.getNodeName().getLocalName().startsWith(LICENSE_PREFIX)) {
         _logger.info("Refused document " + key + " of " + provider + ": "
               + (root == null ? "no root element" : "licence data is not kept"));
         remove(uri);
         return false;
      }
      Stored old = _documents.put(key, new Stored(provider, document));
      if (old != null && !old._provider.equals(provider)) {
         feed(old._provider).add(uri, AtomFeedEntry.ChangeType.DELETE);
         old = null;
      }
      AtomFeedEntry.ChangeType change = old == null ? AtomFeedEntry.ChangeType.CREATE
            : AtomFeedEntry.ChangeType.EDIT;
      feed(provider).add(uri, change);
      _collection = null;
      _logger.info(change + " " + key + " (provider " + provider + ")");
      for (Listener listener : _listeners) {
         listener.documentChanged(key, document);
      }
      return true;
   }

   /**
    * Removes the document stored under the URI, if any: a DELETE of its provider's feed.
    *
    * @return whether there was one
    */
   synchronized boolean remove(URI uri) {
      String key = uri.toString();
      Stored old = _documents.remove(key);
      if (old == null) {
         return false;
      }
      feed(old._provider).add(uri, AtomFeedEntry.ChangeType.DELETE);
      _collection = null;
      _logger.info(AtomFeedEntry.ChangeType.DELETE + " " + key + " (provider " + old._provider
            + ")");
      for (Listener listener : _listeners) {
         listener.documentChanged(key, null);
      }
      return true;
   }

   /** @return whether a provider's document is stored under the URI */
   boolean contains(String uri) {
      return _documents.containsKey(uri);
   }

   /** Stores or replaces a tag document; it belongs to no feed. */
   synchronized void putTagDocument(String uri, XdmNode document) {
      _tagDocuments.put(uri, document);
      _collection = null;
   }

   /**
    * @param since the generation the reader has seen, 0 for all current documents
    * @throws ValidationException for a generation the feed cannot answer
    */
   synchronized PullAtomFeed getFeed(String provider, long since) throws ValidationException {
      List<URI> current = new ArrayList<URI>();
      if (since == 0) {
         for (Map.Entry<String, Stored> entry : _documents.entrySet()) {
            if (entry.getValue()._provider.equals(provider)) {
               current.add(URI.create(entry.getKey()));
            }
         }
      }
      return feed(provider).read(since, current);
   }

   /** @return the documents of the default collection */
   private synchronized List<Resource> getCollection() {
      List<Resource> collection = _collection;
      if (collection == null) {
         collection = new ArrayList<Resource>();
         for (Stored stored : _documents.values()) {
            collection.add(new XmlResource(stored._document.getUnderlyingNode()));
         }
         for (XdmNode document : _tagDocuments.values()) {
            collection.add(new XmlResource(document.getUnderlyingNode()));
         }
         _collection = collection;
      }
      return collection;
   }

   private ProviderFeed feed(String provider) {
      ProviderFeed feed = _feeds.get(provider);
      if (feed == null) {
         feed = new ProviderFeed(provider);
         _feeds.put(provider, feed);
      }
      return feed;
   }
}
