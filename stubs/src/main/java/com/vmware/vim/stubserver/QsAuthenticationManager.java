/*
 * Stand-in program part (the inventory server and query service can't be had): the stand-in
 * query service's QueryAuthenticationManager, logging sessions of the inventory server in to the
 * query service.
 */
package com.vmware.vim.stubserver;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.query.client.QueryAuthenticationManager;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.client.exception.ValidationException;
import com.vmware.vim.query.client.provider.impl.ProviderClientImpl;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.server.AdapterServer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A TICKET token's data is the cookie of an open session of the inventory server; login marks
 * that session as logged in to the query service (and makes it the caller's session when the
 * call carried another cookie). Logout clears the mark only: the inventory session stays open.
 */
final class QsAuthenticationManager implements QueryAuthenticationManager {

   private static Log _logger = LogFactory.getLog(QsAuthenticationManager.class);

   private final ManagedObjectReference _ref = InventoryServer.reference(
         ProviderClientImpl.AUTHENTICATION_MANAGER, ProviderClientImpl.AUTHENTICATION_MANAGER,
         null);
   private final Sessions _sessions;

   QsAuthenticationManager(Sessions sessions) {
      _sessions = sessions;
   }

   @Override
   public ManagedObjectReference _getRef() {
      return _ref;
   }

   @Override
   public void login(AuthenticationToken token) throws ClientException {
      if (token == null || token.getType() != AuthenticationToken.Type.TICKET) {
         throw new ValidationException("Only TICKET tokens are accepted");
      }
      Sessions.Session session = _sessions.get(token.getData());
      if (session == null) {
         throw new ClientException("The ticket is no open session of the inventory server");
      }
      session.setQueryServiceLogin(true);
      RequestContext context = RequestContext.getCurrent();
      if (context != null
            && !session.getKey().equals(context.get(AdapterServer.SESSION_COOKIE_KEY))) {
         context.setReplySessionCookie(session.getKey());
      }
      _logger.info("Query service login of " + session.getUserName());
   }

   @Override
   public void logout() throws ClientException {
      Sessions.Session session = _sessions.current();
      if (session != null && session.isQueryServiceLogin()) {
         session.setQueryServiceLogin(false);
         _logger.info("Query service logout of " + session.getUserName());
      }
   }

   /**
    * @throws ClientException when the current call's session is not logged in to the query
    *         service
    */
   static void checkLogin(Sessions sessions) throws ClientException {
      Sessions.Session session = sessions.current();
      if (session == null || !session.isQueryServiceLogin()) {
         throw new ClientException("The session is not logged in to the query service");
      }
   }
}
