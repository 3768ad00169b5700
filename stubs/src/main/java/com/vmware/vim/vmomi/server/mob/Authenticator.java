/*
 * Stand-in for the outside remote-call runtime's mob Authenticator: checks the user name and
 * password given to the managed-object browser page.
 */
package com.vmware.vim.vmomi.server.mob;

import com.vmware.vim.vmomi.server.session.SessionAuthData;

public interface Authenticator {

   /**
    * Completes the future with the session data of the authenticated user, or with null when the
    * user is refused.
    */
   void authenticate(String user, String password, Future future);

   /** The answer of an authenticator. */
   interface Future {

      void setSessionAuthData(SessionAuthData authData);
   }
}
