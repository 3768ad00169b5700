/*
 * Stand-in for the outside remote-call runtime's protocol binding of a client: holds the session
 * whose cookie goes with every call of the client.
 */
package com.vmware.vim.vmomi.client.common;

public class ProtocolBinding {

   private volatile Session _session;

   public ProtocolBinding() {
   }

   /** @return a session carrying the given cookie (not yet in use; see {@link #setSession}) */
   public Session createSession(String cookie) {
      return new Session(cookie);
   }

   /** Sends the session's cookie with the following calls; a login reply replaces it. */
   public void setSession(Session session) {
      _session = session;
   }

   /** @return the session in use, or null before any was set or given by a login */
   public Session getSession() {
      return _session;
   }
}
