/*
 * Stand-in program part (the inventory server and query service can't be had): the stand-in
 * inventory server's SessionManager, logging in the extension and the users of its settings.
 */
package com.vmware.vim.stubserver;

import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A login opens a session; its key, which the returned UserSession carries, is the session
 * cookie of the login reply. The certificate login checks the extension key only: the transport
 * does not hand the client certificate to the served method.
 */
final class VcSessionManager extends ManagedObjectBase implements SessionManager {

   static final String MOID = "SessionManager";

   private static Log _logger = LogFactory.getLog(VcSessionManager.class);

   private final Settings _settings;
   private final Sessions _sessions;

   VcSessionManager(Settings settings, Sessions sessions) {
      super(MOID, settings.getInstanceUuid());
      _settings = settings;
      _sessions = sessions;
   }

   @Override
   public UserSession loginExtensionByCertificate(String extensionKey, String locale) {
      int[] roles = _settings.checkExtension(extensionKey);
      if (roles == null) {
         _logger.warn("Refused login of unknown extension " + extensionKey);
         throw new MethodFault("Cannot complete login: unknown extension " + extensionKey);
      }
      return open(extensionKey, roles);
   }

   /**
    * This stub ignores the locale, whereas the vSphere API sets the session locale from it. Wrong
    * credentials give a plain MethodFault here, not the vSphere InvalidLogin fault.
    */
   @Override
   public UserSession login(String userName, String password, String locale) {
      int[] roles = _settings.checkUser(userName, password);
      if (roles == null) {
         _logger.warn("Refused login of " + userName);
         throw new MethodFault("Cannot complete login due to an incorrect user name or password");
      }
      return open(userName, roles);
   }

   @Override
   public boolean sessionIsActive(String sessionId, String userName) {
      _sessions.requireCurrent(_getRef());
      Sessions.Session session = _sessions.get(sessionId);
      return session != null && session.getUserName().equals(userName);
   }

   @Override
   public void logout() {
      _sessions.close(_sessions.requireCurrent(_getRef()));
   }

   private UserSession open(String userName, int[] roles) {
      Sessions.Session session = _sessions.open(userName, roles);
      StringBuilder names = new StringBuilder();
      for (int role : roles) {
         names.append(names.length() == 0 ? "" : ", ").append(_settings.getRoleName(role));
      }
      _logger.info(userName + " logged in, roles: " + names);
      UserSession userSession = new UserSession();
      userSession.setKey(session.getKey());
      userSession.setUserName(session.getUserName());
      return userSession;
   }
}
