/*
 * Carries the user name of a VMOMI server session; closing the session needs no cleanup here.
 */
package com.vmware.sps.security;

import com.vmware.vim.vmomi.server.session.SessionAuthData;

public class SessionAuthDataImpl implements SessionAuthData {
    private final String _userName;

    public SessionAuthDataImpl(String userName) {
        _userName = userName;
    }

    public String getUser() {
        return _userName;
    }
    
    public void sessionClosed() {
    }
}
