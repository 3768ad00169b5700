/*
 * Stand-in for the outside remote-call runtime's Future: the result slot of an asynchronous call.
 * The callee sets a result or an exception; the caller waits on it.
 */
package com.vmware.vim.vmomi.core;

public interface Future<T> extends java.util.concurrent.Future<T> {

   /** Completes a call that has no result. */
   void set();

   void set(T result);

   void setException(Exception fault);
}
