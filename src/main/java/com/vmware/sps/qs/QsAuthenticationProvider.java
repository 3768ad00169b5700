package com.vmware.sps.qs;

import com.vmware.sps.fault.QsConnectionException;
import com.vmware.vim.query.client.provider.ProviderClient;
import com.vmware.vim.query.client.provider.impl.ProviderClientImpl;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds the query service client from a client logged in to the inventory server.
 */
public class QsAuthenticationProvider {
   private static final Log _logger = LogFactory.getLog(QsAuthenticationProvider.class);

   /**
    * The query service is reached through the given client, and logged in with the client's
    * inventory server session as ticket.
    *
    * @param vmomiClient a client logged in to the inventory server
    * @return the logged-in query service client
    */
   public ProviderClient createQSClient(Client vmomiClient) throws Exception {
      Session session = vmomiClient.getBinding().getSession();
      // The session cookie is the only credential passed on; without it, fail before any query
      // service client is built.
      if (session == null || session.getCookie() == null) {
         throw new QsConnectionException("The inventory server client has no session");
      }
      ProviderClient client = new ProviderClientImpl(vmomiClient);
      // The client is returned only after this login succeeds; a failed login throws to the
      // caller.
      client.getAuthenticationManager().login(new QsToken(session.getCookie()));
      if (_logger.isDebugEnabled()) {
         _logger.debug("Logged in to query service");
      }
      return client;
   }
}
