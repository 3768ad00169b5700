/*
 * Stand-in for the outside type com.vmware.vim.query.core.provider.pull.PullAtomFeedEntry: one
 * change read from a provider's change feed.
 */
package com.vmware.vim.query.core.provider.pull;

import com.vmware.vim.query.core.provider.AtomFeedEntry;

import java.net.URI;
import java.util.Calendar;

/**
 * A change read from a provider's feed.
 */
public class PullAtomFeedEntry extends AtomFeedEntry {
   private static final long serialVersionUID = 1L;

   public PullAtomFeedEntry(URI objectId, Calendar updated, ChangeType changeType) {
      super(objectId, updated, changeType);
   }
}
