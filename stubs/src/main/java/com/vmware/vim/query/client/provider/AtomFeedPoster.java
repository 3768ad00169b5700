/*
 * Stand-in for the outside interface com.vmware.vim.query.client.provider.AtomFeedPoster: posts a
 * provider's document changes to the query service. A managed object, so the client reaches the
 * query service stand-in through a remote-call stub.
 */
package com.vmware.vim.query.client.provider;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.core.provider.push.PushAtomFeed;

/**
 * Posts document changes to the query service.
 */
public interface AtomFeedPoster extends ManagedObject {

   /**
    * Applies the changes in order: CREATE and EDIT store the document under its id (replacing
    * any), DELETE removes it (if present).
    */
   void postFeed(PushAtomFeed feed) throws ClientException;
}
