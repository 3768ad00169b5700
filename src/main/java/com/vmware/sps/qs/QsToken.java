/*
 * Holds a token string and presents it to the query client's authentication manager as a
 * ticket-type token.
 */
package com.vmware.sps.qs;

import com.vmware.vim.query.client.QueryAuthenticationManager;

public class QsToken implements QueryAuthenticationManager.AuthenticationToken {

   private String _token = null;

   public QsToken(String token) {
      _token = token;
   }

   @Override
   public String getData() {
       return _token;
   }

   @Override
   public Type getType() {
     return Type.TICKET;
   }

 }
