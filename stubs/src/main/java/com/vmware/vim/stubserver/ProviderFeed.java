/*
 * Stand-in program part (the inventory server and query service can't be had): the change feed
 * of one query service provider, read with QueryDispatcher.getProviderFeed.
 */
package com.vmware.vim.stubserver;

import com.vmware.vim.query.client.exception.ValidationException;
import com.vmware.vim.query.core.provider.AtomFeedEntry;
import com.vmware.vim.query.core.provider.pull.PullAtomFeed;
import com.vmware.vim.query.core.provider.pull.PullAtomFeedEntry;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Deque;
import java.util.List;

/**
 * A feed starts at generation 1; each change gets the next generation. Reading since generation
 * 0 gives a CREATE entry for every current document; reading since a later generation gives the
 * changes after it. The last {@value #HISTORY} changes are kept: a generation older than those,
 * or newer than the current one, is refused. Not thread safe: the document store guards it.
 */
final class ProviderFeed {

   static final int HISTORY = 10000;

   private final String _provider;
   private final Deque<Change> _changes = new ArrayDeque<Change>();
   private long _generation = 1;
   private long _oldestReadable = 1;

   /** A change and its generation. */
   private static final class Change {

      private final long _generation;
      private final PullAtomFeedEntry _entry;

      private Change(long generation, PullAtomFeedEntry entry) {
         _generation = generation;
         _entry = entry;
      }
   }

   ProviderFeed(String provider) {
      _provider = provider;
   }

   /** Records a change of the document with that id under the next generation. */
   void add(URI objectId, AtomFeedEntry.ChangeType changeType) {
      _generation++;
      _changes.addLast(new Change(_generation,
            new PullAtomFeedEntry(objectId, Calendar.getInstance(), changeType)));
      if (_changes.size() > HISTORY) {
         _oldestReadable = _changes.removeFirst()._generation;
      }
   }

   /**
    * @param since the generation the reader has seen; 0 for all current documents
    * @param currentDocuments the ids of the provider's current documents
    * @throws ValidationException for a generation this feed cannot answer
    */
   PullAtomFeed read(long since, Collection<URI> currentDocuments) throws ValidationException {
      List<PullAtomFeedEntry> entries = new ArrayList<PullAtomFeedEntry>();
      if (since == 0) {
         Calendar now = Calendar.getInstance();
         for (URI id : currentDocuments) {
            entries.add(new PullAtomFeedEntry(id, now, AtomFeedEntry.ChangeType.CREATE));
         }
         return new PullAtomFeed(_generation, entries);
      }
      if (since > _generation || since < _oldestReadable) {
         throw new ValidationException("Feed of provider " + _provider + " has no generation "
               + since + " (readable: 0 and " + _oldestReadable + " to " + _generation + ")");
      }
      for (Change change : _changes) {
         if (change._generation > since) {
            entries.add(change._entry);
         }
      }
      return new PullAtomFeed(_generation, entries);
   }
}
