/*
 * Checks a login against the user and password from SpsConfiguration and reports the outcome
 * through the given future.
 */
package com.vmware.sps;

import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.vmomi.server.mob.Authenticator;

public class AuthenticatorImpl implements Authenticator {
   @Override
   public void authenticate(String user, String pass, Authenticator.Future childFuture) {
      if (user.equals(SpsConfiguration.getMobUser())
            && pass.equals(SpsConfiguration.getMobPassword())) {
         // A match yields a session record holding the user name.
         childFuture.setSessionAuthData(new SessionAuthDataImpl(user));
      } else {
         // authentication failed
         childFuture.setSessionAuthData(null);
      }
   }
}
