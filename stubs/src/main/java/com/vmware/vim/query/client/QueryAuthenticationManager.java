/*
 * Stand-in for the outside interface com.vmware.vim.query.client.QueryAuthenticationManager:
 * logs a query service client in and out. A managed object, so the client reaches the query
 * service stand-in through a remote-call stub.
 */
package com.vmware.vim.query.client;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.query.client.exception.ClientException;

import java.io.Serializable;

/**
 * Logs the calling session in to the query service and out of it.
 */
public interface QueryAuthenticationManager extends ManagedObject {

   /**
    * Logs the calling session in with the given token.
    *
    * @throws ClientException when the token is not accepted
    */
   void login(AuthenticationToken token) throws ClientException;

   /**
    * Logs the calling session out of the query service.
    */
   void logout() throws ClientException;

   /**
    * Credentials for {@link QueryAuthenticationManager#login}; sent to the server, so
    * implementations must be serializable.
    */
   interface AuthenticationToken extends Serializable {

      String getData();

      Type getType();

      /**
       * Kinds of token. TICKET: the data is a session ticket of the inventory server.
       */
      enum Type {
         TICKET
      }
   }
}
