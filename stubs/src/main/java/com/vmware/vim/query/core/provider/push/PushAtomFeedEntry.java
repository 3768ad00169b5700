/*
 * Stand-in for the outside type com.vmware.vim.query.core.provider.push.PushAtomFeedEntry: one
 * change a provider posts to the query service, with the new document for CREATE and EDIT.
 */
package com.vmware.vim.query.core.provider.push;

import com.vmware.vim.query.core.provider.AtomFeedEntry;

import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * A change posted by a provider. The document travels as its XML text.
 */
public class PushAtomFeedEntry extends AtomFeedEntry {
   private static final long serialVersionUID = 1L;

   private final List<URI> _relatedObjects;
   private final String _content;

   /**
    * @param relatedObjects ids of other documents the change concerns; may be null
    * @param content the document's XML text (no XML declaration); null for DELETE
    */
   public PushAtomFeedEntry(URI objectId, Calendar updated, ChangeType changeType,
                            Collection<URI> relatedObjects, String content) {
      super(objectId, updated, changeType);
      _relatedObjects = relatedObjects == null ? null : new ArrayList<URI>(relatedObjects);
      _content = content;
   }

   /**
    * @return ids of other documents the change concerns, or null
    */
   public List<URI> getRelatedObjects() {
      return _relatedObjects;
   }

   /**
    * @return the document's XML text, or null
    */
   public String getContent() {
      return _content;
   }

   /**
    * @return the document parsed from its text (namespace aware), or null when there is none
    */
   public Document getDocument() throws Exception {
      if (_content == null) {
         return null;
      }
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      return factory.newDocumentBuilder().parse(new InputSource(new StringReader(_content)));
   }
}
