/*
 * Stand-in program part (the inventory server and query service can't be had): the logged-in
 * sessions of the stand-in inventory server, keyed by their session cookie.
 */
package com.vmware.vim.stubserver;

import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A login opens a session whose key is a new random cookie; the login reply hands it to the
 * caller, whose following calls carry it (in the request context under
 * {@value AdapterServer#SESSION_COOKIE_KEY}). A session lives until it is logged out.
 */
final class Sessions {

   private static Log _logger = LogFactory.getLog(Sessions.class);

   private final SecureRandom _random = new SecureRandom();
   private final Map<String, Session> _sessions = new ConcurrentHashMap<String, Session>();
   private final List<Consumer<Session>> _closeListeners =
         new CopyOnWriteArrayList<Consumer<Session>>();

   /** A logged-in session. */
   static final class Session {

      private final String _key;
      private final String _userName;
      private final int[] _roles;
      private volatile boolean _open = true;
      private volatile boolean _queryServiceLogin = false;

      private Session(String key, String userName, int[] roles) {
         _key = key;
         _userName = userName;
         _roles = roles;
      }

      String getKey() {
         return _key;
      }

      String getUserName() {
         return _userName;
      }

      /** @return the ids of the roles the session's user has */
      int[] getRoles() {
         return _roles.clone();
      }

      /** @return whether the session is logged in to the query service */
      boolean isQueryServiceLogin() {
         return _open && _queryServiceLogin;
      }

      void setQueryServiceLogin(boolean queryServiceLogin) {
         _queryServiceLogin = queryServiceLogin;
      }
   }

   /**
    * Opens a session and makes its key the session cookie of the reply to the current call.
    */
   Session open(String userName, int[] roles) {
      byte[] bytes = new byte[20];
      _random.nextBytes(bytes);
      StringBuilder key = new StringBuilder();
      for (byte b : bytes) {
         key.append(String.format("%02x", b & 0xff));
      }
      Session session = new Session(key.toString(), userName, roles);
      _sessions.put(session.getKey(), session);
      RequestContext context = RequestContext.getCurrent();
      if (context != null) {
         context.setReplySessionCookie(session.getKey());
      }
      return session;
   }

   /** @return the open session with that key, or null */
   Session get(String key) {
      return key == null ? null : _sessions.get(key);
   }

   /** @return the open session whose cookie the current call carries, or null */
   Session current() {
      RequestContext context = RequestContext.getCurrent();
      if (context == null) {
         return null;
      }
      Object cookie = context.get(AdapterServer.SESSION_COOKIE_KEY);
      return cookie instanceof String ? get((String) cookie) : null;
   }

   /**
    * @param target the called object, named in the fault
    * @return the open session of the current call
    * @throws NoPermission when the call carries no open session's cookie
    */
   Session requireCurrent(ManagedObjectReference target) {
      Session session = current();
      if (session == null) {
         NoPermission fault = new NoPermission(target, "System.Anonymous");
         fault.setMessage("The session is not authenticated");
         throw fault;
      }
      return session;
   }

   /**
    * @param target the called object, named in the fault
    * @return the open session of the current call, logged in to the query service
    * @throws NoPermission when the call carries no such session's cookie
    */
   Session requireQueryServiceLogin(ManagedObjectReference target) {
      Session session = current();
      if (session == null || !session.isQueryServiceLogin()) {
         NoPermission fault = new NoPermission(target, "System.Anonymous");
         fault.setMessage("The session is not logged in to the query service");
         throw fault;
      }
      return session;
   }

   /** Ends the session; its close listeners run. */
   void close(Session session) {
      if (_sessions.remove(session.getKey()) == null) {
         return;
      }
      session._open = false;
      for (Consumer<Session> listener : _closeListeners) {
         listener.accept(session);
      }
      _logger.info("Session of " + session.getUserName() + " closed");
   }

   /** The listener is told of every session that ends. */
   void addCloseListener(Consumer<Session> listener) {
      _closeListeners.add(listener);
   }
}
