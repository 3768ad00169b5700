/*
 * Stand-in for the outside type com.vmware.vim.query.core.provider.pull.PullAtomFeed: the
 * changes of a provider's feed after a given generation.
 */
package com.vmware.vim.query.core.provider.pull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Changes of a provider's feed, and the generation they bring the reader to.
 */
public class PullAtomFeed implements Serializable {
   private static final long serialVersionUID = 1L;

   private final long _generation;
   private final List<PullAtomFeedEntry> _entries;

   /**
    * @param generation the feed's latest generation, which the reader has seen after these
    *        entries
    * @param entries the changes, oldest first
    */
   public PullAtomFeed(long generation, List<PullAtomFeedEntry> entries) {
      _generation = generation;
      _entries = new ArrayList<PullAtomFeedEntry>(entries);
   }

   public long getGeneration() {
      return _generation;
   }

   public Iterator<PullAtomFeedEntry> getFeedEntries() {
      return _entries.iterator();
   }
}
