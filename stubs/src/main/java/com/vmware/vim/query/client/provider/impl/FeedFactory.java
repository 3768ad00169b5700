/*
 * Stand-in for the outside class com.vmware.vim.query.client.provider.impl.FeedFactory: builds
 * the change feeds a provider posts to the query service.
 */
package com.vmware.vim.query.client.provider.impl;

import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.core.provider.AtomFeedEntry;
import com.vmware.vim.query.core.provider.push.PushAtomFeed;
import com.vmware.vim.query.core.provider.push.PushAtomFeedEntry;

import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Builds feeds to post.
 */
public class FeedFactory {

   private FeedFactory() {
   }

   /**
    * @param objectId id of the document
    * @param updated time of the change
    * @param changeType kind of change
    * @param relatedObjects ids of other documents the change concerns; may be null
    * @param document the new document; null for DELETE
    * @throws ClientException when the document cannot be written as text
    */
   public static PushAtomFeedEntry createPushAtomFeedEntry(URI objectId, Calendar updated,
                                                           AtomFeedEntry.ChangeType changeType,
                                                           Collection<URI> relatedObjects,
                                                           Document document)
         throws ClientException {
      return new PushAtomFeedEntry(objectId, updated, changeType, relatedObjects,
            document == null ? null : toXml(document));
   }

   /**
    * @param updated time of the post
    * @param providerUuid the posting provider
    * @param entries the changes, in order
    */
   public static PushAtomFeed createPushAtomFeed(Calendar updated, String providerUuid,
                                                 Iterator<PushAtomFeedEntry> entries) {
      List<PushAtomFeedEntry> list = new ArrayList<PushAtomFeedEntry>();
      while (entries.hasNext()) {
         list.add(entries.next());
      }
      return new PushAtomFeed(updated, providerUuid, list);
   }

   private static String toXml(Document document) throws ClientException {
      try {
         Transformer transformer = TransformerFactory.newInstance().newTransformer();
         transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
         StringWriter writer = new StringWriter();
         transformer.transform(new DOMSource(document), new StreamResult(writer));
         return writer.toString();
      } catch (Exception e) {
         throw new ClientException("Failed to write document as XML", e);
      }
   }
}
