/*
 * Stand-in for the outside remote-call runtime's SessionAuthData: what an authenticator knows
 * about an authenticated session; told when the session ends.
 */
package com.vmware.vim.vmomi.server.session;

public interface SessionAuthData {

   /** Called once the session has ended (for the mob page: after each answered request). */
   void sessionClosed();
}
