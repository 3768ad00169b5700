/*
 * Stand-in for the outside interface com.vmware.vim.query.client.provider.ProviderClient: a
 * logged-in client of the query service, giving its service objects.
 */
package com.vmware.vim.query.client.provider;

import com.vmware.vim.binding.dataservice.provider.ProviderManager;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.query.client.QueryAuthenticationManager;
import com.vmware.vim.query.client.QueryDispatcher;
import com.vmware.vim.vmomi.client.Client;

/**
 * A client of the query service.
 */
public interface ProviderClient {

   QueryDispatcher getQueryDispatcher();

   QueryAuthenticationManager getAuthenticationManager();

   AtomFeedPoster getAtomFeedPoster();

   ProviderManager getProviderManager();

   TagManager getTagManager();

   /**
    * @return the remote-call client the service objects are reached through
    */
   Client getVmomiClient();

   /**
    * Releases the client; its service objects must not be used afterwards.
    */
   void close();
}
