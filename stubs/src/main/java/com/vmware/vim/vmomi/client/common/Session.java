/*
 * Stand-in for the outside remote-call runtime's client Session: the session cookie a client
 * sends with its calls.
 */
package com.vmware.vim.vmomi.client.common;

public class Session {

   private final String _cookie;

   Session(String cookie) {
      _cookie = cookie;
   }

   public String getCookie() {
      return _cookie;
   }

   /** Shows no cookie, so that a logged session gives nothing away. */
   @Override
   public String toString() {
      return "Session[" + (_cookie == null ? "no cookie" : "cookie set") + "]";
   }
}
