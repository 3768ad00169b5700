/*
 * Holds the user name of an authenticated session, set once at construction; closing the session
 * does nothing.
 */
package com.vmware.sps;

import com.vmware.vim.vmomi.server.session.SessionAuthData;

public class SessionAuthDataImpl implements SessionAuthData {

   private String _user;

   public SessionAuthDataImpl(String user) {
      _user = user;
   }

   public String getUser() {
      return _user;
   }

   @Override
   public void sessionClosed() {
   }
}
