/*
 * Stand-in for the outside remote-call runtime's Client: makes stubs through which managed objects
 * of one server are called, carrying the client's session cookie.
 */
package com.vmware.vim.vmomi.client;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.common.Session;
import com.vmware.vim.vmomi.client.exception.ClientException;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.impl.HttpTransport;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.RemoteCall;
import com.vmware.vim.vmomi.core.impl.RemoteReply;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A stub call whose last parameter is a {@link Future} is sent without it and completes that
 * future on the client's executor; any other call returns the result or throws the fault, as the
 * server raised it. A reply that carries a session cookie (a login) makes it the client's session.
 */
public class Client {

   private static Log _logger = LogFactory.getLog(Client.class);

   private final URI _uri;
   private final Executor _executor;
   private final HttpTransport _transport;
   private final ProtocolBinding _binding = new ProtocolBinding();
   private volatile boolean _shutdown;

   private Client(URI uri, Class<?> version, Executor executor, HttpConfiguration config) {
      _uri = uri;
      _executor = executor;
      _transport = new HttpTransport(uri, config);
      _logger.debug("Client for " + uri + (version == null ? "" : " (" + version.getName() + ")"));
   }

   /** Creates clients. */
   public static class Factory {

      private Factory() {
      }

      /**
       * @param version the binding version the stubs belong to (recorded only)
       * @param executor runs the completion of Future-style calls; null completes them before
       *        the stub call returns
       */
      public static Client createClient(URI uri, Class<?> version, Executor executor) {
         return new Client(uri, version, executor, null);
      }

      /** @param config HTTPS settings (client key, server thumbprint check) */
      public static Client createClient(URI uri, Class<?> version, Executor executor,
            HttpConfiguration config) {
         return new Client(uri, version, executor, config);
      }
   }

   /** @return a stub that calls the managed object of the reference on this client's server */
   public <T extends ManagedObject> T createStub(Class<T> type, ManagedObjectReference ref) {
      return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            new StubHandler(type, ref)));
   }

   public ProtocolBinding getBinding() {
      return _binding;
   }

   /** Ends the client: calls made afterwards fail with a ClientException. */
   public void shutdown() {
      _shutdown = true;
   }

   private RemoteReply send(RemoteCall call) {
      if (_shutdown) {
         throw new ClientException("Client for " + _uri + " is shut down; cannot call " + call);
      }
      RemoteReply reply = _transport.send(call);
      if (reply.getSessionCookie() != null) {
         _binding.setSession(_binding.createSession(reply.getSessionCookie()));
      }
      return reply;
   }

   private class StubHandler implements InvocationHandler {

      private final Class<?> _type;
      private final ManagedObjectReference _ref;

      StubHandler(Class<?> type, ManagedObjectReference ref) {
         _type = type;
         _ref = ref;
      }

      @Override
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
         if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
            case "equals":
               return proxy == args[0];
            case "hashCode":
               return System.identityHashCode(proxy);
            default:
               return "Stub " + _type.getSimpleName() + " of " + _ref + " at " + _uri;
            }
         }
         Class<?>[] types = method.getParameterTypes();
         if (types.length == 0 && method.getName().equals("_getRef")) {
            return _ref;
         }
         Object[] callArgs = args == null ? new Object[0] : args;
         int last = types.length - 1;
         if (last >= 0 && Future.class.isAssignableFrom(types[last])) {
            @SuppressWarnings("unchecked")
            final Future<Object> future = (Future<Object>) callArgs[last];
            final RemoteCall call = newCall(method.getName(), Arrays.copyOf(types, last),
                  Arrays.copyOf(callArgs, last));
            Runnable completion = () -> complete(call, future);
            if (_executor == null) {
               completion.run();
            } else {
               try {
                  _executor.execute(completion);
               } catch (RejectedExecutionException e) {
                  future.setException(new ClientException("Cannot run " + call, e));
               }
            }
            return null;
         }
         RemoteReply reply = send(newCall(method.getName(), types, callArgs));
         if (reply.getFault() != null) {
            throw reply.getFault();
         }
         return reply.getResult();
      }

      private void complete(RemoteCall call, Future<Object> future) {
         try {
            RemoteReply reply = send(call);
            if (reply.getFault() != null) {
               future.setException(reply.getFault());
            } else {
               future.set(reply.getResult());
            }
         } catch (RuntimeException e) {
            future.setException(e);
         }
      }

      private RemoteCall newCall(String methodName, Class<?>[] types, Object[] args) {
         String[] typeNames = new String[types.length];
         for (int i = 0; i < types.length; i++) {
            typeNames[i] = types[i].getName();
         }
         Session session = _binding.getSession();
         return new RemoteCall(_ref, methodName, typeNames, args,
               session == null ? null : session.getCookie());
      }
   }
}
