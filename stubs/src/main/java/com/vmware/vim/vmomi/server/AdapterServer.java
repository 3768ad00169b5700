/*
 * Stand-in for the outside remote-call runtime's AdapterServer: keeps the served managed objects
 * by reference value and runs the remote calls made on them.
 */
package com.vmware.vim.vmomi.server;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.impl.RemoteCall;
import com.vmware.vim.vmomi.core.impl.RemoteReply;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A call names its method and parameter types. The method is looked up on the managed-object
 * interfaces the target's class implements (never another public method of the class) by
 * exactly that name and those types, and only a method that a remote API interface declares is
 * served (one of {@link #REMOTE_API_PACKAGES}: a server's own interfaces may extend the remote
 * ones with in-process methods, which no client may call); failing that, by the same name with an extra trailing
 * {@link Future} parameter, which is then called with a {@link BlockingFuture} whose result (or
 * exception) becomes the reply. Before a call runs, the activation validator (if any) decides.
 */
public class AdapterServer {

   /** Key of the caller's session cookie in the request context of a served call. */
   public static final String SESSION_COOKIE_KEY = "vcSessionCookie";

   /** Packages of the interfaces whose methods are served. */
   private static final String[] REMOTE_API_PACKAGES = {"com.vmware.vim.", "com.vmware.pbm."};

   private static Log _logger = LogFactory.getLog(AdapterServer.class);

   private final Map<String, ManagedObject> _objects =
         new ConcurrentHashMap<String, ManagedObject>();
   private volatile ActivationValidator _activationValidator;

   public AdapterServer() {
   }

   public void setActivationValidator(ActivationValidator activationValidator) {
      _activationValidator = activationValidator;
   }

   /** Serves the object under its reference value, replacing one registered with that value. */
   public void registerManagedObject(ManagedObject mo) {
      String value = mo._getRef().getValue();
      if (_objects.put(value, mo) != null) {
         _logger.debug("Replaced managed object " + value);
      }
   }

   /** Stops serving the object's reference value; null is ignored. */
   public void unregisterManagedObject(ManagedObject mo) {
      if (mo == null) {
         _logger.debug("Ignoring unregistration of null");
         return;
      }
      _objects.remove(mo._getRef().getValue());
   }

   /** @return the object served under the reference value, or null */
   public ManagedObject lookupManagedObject(String moValue) {
      return _objects.get(moValue);
   }

   /** @return the served objects, for the managed-object browser */
   public List<ManagedObject> getManagedObjects() {
      return new ArrayList<ManagedObject>(_objects.values());
   }

   /**
    * Runs one remote call: finds the target and method, asks the validator, invokes the method
    * with the call's request context current on this thread.
    */
   public RemoteReply dispatch(RemoteCall call) {
      RequestContext context = new RequestContext();
      if (call.getSessionCookie() != null) {
         context.put(SESSION_COOKIE_KEY, call.getSessionCookie());
      }
      ManagedObjectReference ref = call.getTarget();
      ManagedObject target = ref == null ? null : lookupManagedObject(ref.getValue());
      if (target == null) {
         return new RemoteReply(null, new MethodFault("Managed object not found: " + ref), null);
      }
      Object[] args = call.getArgs() == null ? new Object[0] : call.getArgs();
      Method method;
      boolean withFuture;
      try {
         Class<?>[] types = toClasses(call.getParameterTypes(), target.getClass());
         method = findMethod(target.getClass(), call.getMethodName(), types);
         withFuture = false;
         if (method == null) {
            Class<?>[] futureTypes = Arrays.copyOf(types, types.length + 1);
            futureTypes[types.length] = Future.class;
            method = findMethod(target.getClass(), call.getMethodName(), futureTypes);
            withFuture = true;
         }
      } catch (ClassNotFoundException e) {
         return new RemoteReply(null, new MethodFault("Unknown parameter type: " + e.getMessage()),
               null);
      }
      if (method == null) {
         return new RemoteReply(null, new MethodFault("No method " + call.getMethodName()
               + Arrays.toString(call.getParameterTypes()) + " on " + ref), null);
      }

      RequestContext.setCurrent(context);
      try {
         Exception refusal = validate(target, context, args);
         if (refusal != null) {
            return new RemoteReply(null, refusal, null);
         }
         Object result;
         try {
            if (withFuture) {
               BlockingFuture<Object> future = new BlockingFuture<Object>();
               Object[] futureArgs = Arrays.copyOf(args, args.length + 1);
               futureArgs[args.length] = future;
               method.invoke(target, futureArgs);
               result = future.get();
            } else {
               result = method.invoke(target, args);
            }
         } catch (InvocationTargetException e) {
            return new RemoteReply(null, asException(e.getCause()), null);
         } catch (ExecutionException e) {
            return new RemoteReply(null, asException(e.getCause()), null);
         }
         return new RemoteReply(result, null, context.getReplySessionCookie());
      } catch (Exception e) {
         _logger.error("Call " + call + " failed", e);
         return new RemoteReply(null, e, null);
      } finally {
         RequestContext.setCurrent(null);
      }
   }

   private Exception validate(ManagedObject target, RequestContext context, Object[] args)
         throws InterruptedException {
      ActivationValidator validator = _activationValidator;
      if (validator == null) {
         return null;
      }
      ValidationFuture answer = new ValidationFuture();
      validator.validate(new Activation(target, new Activation.Method(null),
            new Activation.Request(context), args), answer);
      return answer.await();
   }

   private static Method findMethod(Class<?> type, String name, Class<?>[] parameterTypes) {
      for (Class<?> c = type; c != null; c = c.getSuperclass()) {
         for (Class<?> remote : c.getInterfaces()) {
            if (!ManagedObject.class.isAssignableFrom(remote)) {
               continue;
            }
            try {
               Method method = remote.getMethod(name, parameterTypes);
               if (!isRemoteApi(method.getDeclaringClass())) {
                  // A local interface may declare a remote method again; look in its parents.
                  method = findMethod(remote, name, parameterTypes);
                  if (method == null) {
                     continue;
                  }
               }
               try {
                  method.setAccessible(true);
               } catch (RuntimeException e) {
                  _logger.debug("Cannot make " + method + " accessible", e);
               }
               return method;
            } catch (NoSuchMethodException e) {
               _logger.trace(remote.getName() + " declares no " + name);
            }
         }
      }
      return null;
   }

   private static boolean isRemoteApi(Class<?> type) {
      for (String prefix : REMOTE_API_PACKAGES) {
         if (type.getName().startsWith(prefix)) {
            return true;
         }
      }
      return false;
   }

   private static Class<?>[] toClasses(String[] names, Class<?> targetType)
         throws ClassNotFoundException {
      if (names == null) {
         return new Class<?>[0];
      }
      ClassLoader loader = targetType.getClassLoader();
      Class<?>[] classes = new Class<?>[names.length];
      for (int i = 0; i < names.length; i++) {
         classes[i] = primitive(names[i]);
         if (classes[i] == null) {
            classes[i] = Class.forName(names[i], false, loader);
         }
      }
      return classes;
   }

   private static Class<?> primitive(String name) {
      for (Class<?> c : new Class<?>[] {boolean.class, byte.class, char.class, short.class,
            int.class, long.class, float.class, double.class}) {
         if (c.getName().equals(name)) {
            return c;
         }
      }
      return null;
   }

   private static Exception asException(Throwable t) {
      if (t instanceof Exception) {
         return (Exception) t;
      }
      return new RuntimeException(String.valueOf(t), t);
   }

   /** Waits for the validator's answer; the first answer counts. */
   private static class ValidationFuture implements ActivationValidator.Future {

      private final CountDownLatch _answered = new CountDownLatch(1);
      private volatile Exception _fault;

      @Override
      public void setValid() {
         _answered.countDown();
      }

      @Override
      public synchronized void setFault(Exception fault) {
         if (_answered.getCount() > 0) {
            _fault = fault == null ? new RuntimeException("Call refused") : fault;
            _answered.countDown();
         }
      }

      Exception await() throws InterruptedException {
         _answered.await();
         return _fault;
      }
   }
}
