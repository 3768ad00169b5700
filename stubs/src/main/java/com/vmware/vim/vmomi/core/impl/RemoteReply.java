/*
 * Stand-in runtime part: the reply of a remote call (the result or the fault, and the session
 * cookie the server gives the caller) as it travels back to the client stub.
 */
package com.vmware.vim.vmomi.core.impl;

import java.io.Serializable;

public class RemoteReply implements Serializable {

   private static final long serialVersionUID = 1L;

   private final Object _result;
   private final Exception _fault;
   private final String _sessionCookie;

   /**
    * @param fault the exception the call ended with, or null when it returned
    * @param sessionCookie a new session cookie for the caller, or null to keep its own
    */
   public RemoteReply(Object result, Exception fault, String sessionCookie) {
      _result = result;
      _fault = fault;
      _sessionCookie = sessionCookie;
   }

   public Object getResult() {
      return _result;
   }

   public Exception getFault() {
      return _fault;
   }

   public String getSessionCookie() {
      return _sessionCookie;
   }
}
