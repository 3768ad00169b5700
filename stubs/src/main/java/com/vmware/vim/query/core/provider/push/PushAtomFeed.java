/*
 * Stand-in for the outside type com.vmware.vim.query.core.provider.push.PushAtomFeed: the changes
 * a provider posts to the query service at once.
 */
package com.vmware.vim.query.core.provider.push;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Changes posted by one provider.
 */
public class PushAtomFeed implements Serializable {
   private static final long serialVersionUID = 1L;

   private final Calendar _updated;
   private final String _providerUuid;
   private final List<PushAtomFeedEntry> _entries;

   /**
    * @param updated time of the post
    * @param providerUuid the posting provider
    * @param entries the changes, in order
    */
   public PushAtomFeed(Calendar updated, String providerUuid, List<PushAtomFeedEntry> entries) {
      _updated = updated;
      _providerUuid = providerUuid;
      _entries = new ArrayList<PushAtomFeedEntry>(entries);
   }

   public Calendar getUpdated() {
      return _updated;
   }

   public String getProviderUuid() {
      return _providerUuid;
   }

   public Iterator<PushAtomFeedEntry> getFeedEntries() {
      return _entries.iterator();
   }
}
