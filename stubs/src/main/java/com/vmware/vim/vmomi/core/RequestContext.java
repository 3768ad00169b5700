/*
 * Stand-in for the outside remote-call runtime's RequestContext: the values that travel with a
 * served call (the caller's session cookie under "vcSessionCookie").
 */
package com.vmware.vim.vmomi.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Map-like holder of the values of one served call.
 * <p>
 * Current-call access: while the adapter server runs a call (its validator and the method itself),
 * {@link #getCurrent()} on that thread gives the call's context, e.g.
 * {@code (String) RequestContext.getCurrent().get("vcSessionCookie")} is the caller's cookie. A
 * served method that opens a session (a login) calls
 * {@code RequestContext.getCurrent().setReplySessionCookie(cookie)}; the client then sends that
 * cookie with its following calls. A method that completes its Future on another thread must
 * take the context with {@code getCurrent()} before it leaves the calling thread.
 */
public class RequestContext {

   private static final ThreadLocal<RequestContext> _current = new ThreadLocal<RequestContext>();

   private final Map<String, Object> _values = new HashMap<String, Object>();
   private volatile String _replySessionCookie;

   public RequestContext() {
   }

   /**
    * @return the context of the call this thread is serving, or null outside a served call
    */
   public static RequestContext getCurrent() {
      return _current.get();
   }

   /**
    * Makes the context current on this thread (null clears it); called by the adapter server
    * around a call.
    */
   public static void setCurrent(RequestContext context) {
      if (context == null) {
         _current.remove();
      } else {
         _current.set(context);
      }
   }

   public synchronized boolean isEmpty() {
      return _values.isEmpty();
   }

   public synchronized boolean containsKey(String key) {
      return _values.containsKey(key);
   }

   public synchronized Object get(String key) {
      return _values.get(key);
   }

   public synchronized void put(String key, Object value) {
      _values.put(key, value);
   }

   /**
    * @return the session cookie the reply gives the caller, or null to leave its cookie as it is
    */
   public String getReplySessionCookie() {
      return _replySessionCookie;
   }

   public void setReplySessionCookie(String cookie) {
      _replySessionCookie = cookie;
   }

   /** Lists the keys only, so that a logged context shows no cookie. */
   @Override
   public synchronized String toString() {
      return "RequestContext" + _values.keySet();
   }
}
