package com.vmware.sps.qs.notify;

import com.vmware.sps.fault.QsQueryException;
import com.vmware.vim.query.core.provider.AtomFeedEntry;

/**
 * The interface will handle the change in VC
 */
public interface AtomFeedEntryNotifier extends QsInfoNotifier {
   /**
    * Separator for splitting a feed entry object id; callers read index 2 as the object type and
    * index 3 as its value, so ids must have at least four parts.
    */
   String ID_SEPARATOR = ":";

   /**
    * Set featured entry, which will be used to except the node specified in
    * featured entry, the node will redo the query.
    *
    * @param featureEntry
    */
   void setAtomFeedEntry(AtomFeedEntry featureEntry);

   /**
    * Reset QS cache information after restart, there may be some more
    * information had been changed in VC, we can remove them from QS,
    * when we restart QS.
    *
    * @throws QsQueryException
    *       if query information exception in update
    */
   void reset() throws QsQueryException;
}
