package com.vmware.sps.util.impl;

import com.vmware.sps.util.ProxyStrategy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/*
Factory class to create proxy interfaces using a ProxyStrategy instance
*/
public class ServiceProxyFactory {
    /**
     * Factory method to create a new Dynamic Proxy Object for a given service
     * @param serviceInterface Interface of the service requested
     * @param serviceName The name of the service
     * @param strategy A strategy object that provides associated delegate objects and manages
     * strategy for re-trying, throwing and wrapping exceptions
     * @return The new proxy object implementing the service interface
     */
    public static <T> T getServiceObject(Class<T> serviceInterface, String serviceName, ProxyStrategy strategy) {
        // The proxy implements only serviceInterface. Each proxy gets its own handler, so the
        // cached delegate is never shared between proxies.
        return (T) Proxy.newProxyInstance(ServiceProxyFactory.class.getClassLoader(),
                new Class[]{serviceInterface}, new ProxyInvocationHandler(serviceName, strategy));
    }

    /**
     * Implemetation of the Invocation Handler Interface
     */
    private static class ProxyInvocationHandler implements InvocationHandler {
        //Name of the service
        private String _serviceName = null;

        // The strategy provided by the service that uses this handler
        private ProxyStrategy _proxyStrategy;

        // The delegate of this proxy object
        private Object _delegate = null;

        /**
         * Constructor
         * @param serviceName Name of the service
         * @param strategy Strategy referenced by this handler
         */
        public ProxyInvocationHandler(String serviceName, ProxyStrategy strategy) {
            _serviceName = serviceName;
            _proxyStrategy = strategy;
        }

        /**
         * Implementation of the dynamic invoke method on this proxy
         * @param proxy The dynamic proxy object (not used in this use case)
         * @param method The method to invoke
         * @param args The arguments for this method
         * @return Return from this method
         * @throws Throwable
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Top-level calls may retry once. The nested call passes false, so recursion is at
            // most one level deep.
            return this.invokeMethod(method, args, true);
        }

        /**
         * Wraps the invocation of a method on the delegate object with the strategy for handling
         * exceptions and re-try, if requested by the strategy
         * @param method The method to invoke
         * @param args The arguments for this method
         * @param canRetry Flag to indicate if the method could be retried, if needed, based on strategy
         * @return Return from this method
         * @throws Throwable
         */
        private Object invokeMethod(Method method, Object[] args, boolean canRetry) throws Throwable {
            // Fetch the delegate object if we don't already have one
            if(_delegate == null) {
                // The delegate is fetched lazily on first use and kept for later calls. This is
                // not synchronized, so concurrent first calls may each fetch one.
                _delegate = _proxyStrategy.getDelegateObject(_serviceName);
            }
            try {
                return method.invoke(_delegate, args);
            } catch(IllegalArgumentException exc) {
                // Reflection faults mean the call never reached the delegate, so they are wrapped
                // and never retried.
                throw _proxyStrategy.wrapException(exc);
            } catch(IllegalAccessException exc) {
                throw _proxyStrategy.wrapException(exc);
            } catch(InvocationTargetException exc) {
                if(canRetry) {
                    // Only exceptions thrown by the delegate itself may trigger a refresh. If the
                    // strategy returns null, the original cause is rethrown and _delegate stays
                    // null, so the next call fetches a fresh one.
                    _delegate = _proxyStrategy.refreshDelegateObject(exc.getTargetException(),
                            _serviceName);
                    if(_delegate != null) {
                        return this.invokeMethod(method, args, false);
                    } else {
                        throw exc.getTargetException();
                    }
                } else {
                    // The unwrapped cause is thrown, so callers see the delegate's own exception
                    // rather than InvocationTargetException.
                    throw exc.getTargetException();
                }
            }
        }
    }
}
