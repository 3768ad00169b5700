/*
 * Stand-in program part (the inventory server and query service can't be had): the stand-in
 * query service's AtomFeedPoster, storing the documents providers post.
 */
package com.vmware.vim.stubserver;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.client.exception.ValidationException;
import com.vmware.vim.query.client.provider.AtomFeedPoster;
import com.vmware.vim.query.client.provider.impl.ProviderClientImpl;
import com.vmware.vim.query.core.provider.AtomFeedEntry;
import com.vmware.vim.query.core.provider.push.PushAtomFeed;
import com.vmware.vim.query.core.provider.push.PushAtomFeedEntry;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;

import org.xml.sax.InputSource;

/**
 * CREATE and EDIT store the entry's document under the entry's id, replacing any; DELETE removes
 * the document of that id (an absent one is fine). The documents belong to the posting provider's
 * feed and are in the next query's collection. A feed whose documents do not all parse is
 * refused as a whole.
 */
final class QsFeedPoster implements AtomFeedPoster {

   private final ManagedObjectReference _ref = InventoryServer.reference(
         ProviderClientImpl.ATOM_FEED_POSTER, ProviderClientImpl.ATOM_FEED_POSTER, null);
   private final DocumentStore _store;
   private final Sessions _sessions;

   QsFeedPoster(DocumentStore store, Sessions sessions) {
      _store = store;
      _sessions = sessions;
   }

   @Override
   public ManagedObjectReference _getRef() {
      return _ref;
   }

   @Override
   public void postFeed(PushAtomFeed feed) throws ClientException {
      QsAuthenticationManager.checkLogin(_sessions);
      if (feed == null || feed.getProviderUuid() == null) {
         throw new ValidationException("The feed names no provider");
      }
      List<PushAtomFeedEntry> entries = new ArrayList<PushAtomFeedEntry>();
      List<XdmNode> documents = new ArrayList<XdmNode>();
      for (Iterator<PushAtomFeedEntry> it = feed.getFeedEntries(); it.hasNext();) {
         PushAtomFeedEntry entry = it.next();
         if (entry == null || entry.getObjectId() == null || entry.getChangeType() == null) {
            throw new ValidationException("A feed entry lacks its id or change type");
         }
         XdmNode document = null;
         if (entry.getChangeType() != AtomFeedEntry.ChangeType.DELETE) {
            if (entry.getContent() == null) {
               throw new ValidationException("The " + entry.getChangeType() + " of "
                     + entry.getObjectId() + " has no document");
            }
            try {
               document = _store.parse(new InputSource(new StringReader(entry.getContent())),
                     entry.getObjectId().isAbsolute() ? entry.getObjectId().toString() : null);
            } catch (SaxonApiException e) {
               throw new ValidationException("The document of " + entry.getObjectId()
                     + " is not well formed: " + e.getMessage());
            }
         }
         entries.add(entry);
         documents.add(document);
      }
      for (int i = 0; i < entries.size(); i++) {
         if (documents.get(i) == null) {
            _store.remove(entries.get(i).getObjectId());
         } else {
            _store.put(feed.getProviderUuid(), entries.get(i).getObjectId(), documents.get(i));
         }
      }
   }
}
