/*
 * Stand-in for the outside remote-call runtime's Activation: one call about to run on a managed
 * object, as an ActivationValidator sees it.
 */
package com.vmware.vim.vmomi.server;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.RequestContext;

public class Activation {

   private final ManagedObject _target;
   private final Method _method;
   private final Request _request;
   private final Object[] _args;

   public Activation(ManagedObject target, Method method, Request request, Object[] args) {
      _target = target;
      _method = method;
      _request = request;
      _args = args;
   }

   public ManagedObject getTarget() {
      return _target;
   }

   public Method getMethod() {
      return _method;
   }

   public Request getRequest() {
      return _request;
   }

   public Object[] getArgs() {
      return _args;
   }

   /** The called method. */
   public static class Method {

      private final String _privilegeId;

      /**
       * @param privilegeId the privilege the method needs; null when it declares none (this
       *        runtime knows no privileges, so the adapter server passes null)
       */
      public Method(String privilegeId) {
         _privilegeId = privilegeId;
      }

      public String getPrivilegeId() {
         return _privilegeId;
      }
   }

   /** The request that carries the call. */
   public static class Request {

      private final RequestContext _requestContext;

      public Request(RequestContext requestContext) {
         _requestContext = requestContext;
      }

      public RequestContext getRequestContext() {
         return _requestContext;
      }
   }
}
