/*
 * Stand-in for the outside binding type SessionManager: logs callers in to and out of the
 * inventory server and tells whether a session is still active.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface SessionManager extends ManagedObject {

   UserSession loginExtensionByCertificate(String extensionKey, String locale);

   UserSession login(String userName, String password, String locale);

   boolean sessionIsActive(String sessionId, String userName);

   void logout();
}
