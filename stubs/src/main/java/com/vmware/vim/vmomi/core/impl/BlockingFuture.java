/*
 * Stand-in for the outside remote-call runtime's BlockingFuture: a plain future that a callee
 * completes with a result or an exception and a caller waits on with get().
 */
package com.vmware.vim.vmomi.core.impl;

import com.vmware.vim.vmomi.core.Future;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The first completion wins; later ones are ignored. {@link #get()} throws an
 * {@link ExecutionException} wrapping an exception set with {@link #setException(Exception)}.
 */
public class BlockingFuture<T> implements Future<T> {

   private boolean _done;
   private boolean _cancelled;
   private T _result;
   private Exception _fault;

   public BlockingFuture() {
   }

   @Override
   public void set() {
      complete(null, null, false);
   }

   @Override
   public void set(T result) {
      complete(result, null, false);
   }

   @Override
   public void setException(Exception fault) {
      complete(null, fault, false);
   }

   @Override
   public boolean cancel(boolean mayInterruptIfRunning) {
      return complete(null, null, true);
   }

   @Override
   public synchronized boolean isCancelled() {
      return _cancelled;
   }

   @Override
   public synchronized boolean isDone() {
      return _done;
   }

   @Override
   public synchronized T get() throws InterruptedException, ExecutionException {
      while (!_done) {
         wait();
      }
      return result();
   }

   @Override
   public synchronized T get(long timeout, TimeUnit unit)
         throws InterruptedException, ExecutionException, TimeoutException {
      long deadline = System.nanoTime() + unit.toNanos(timeout);
      while (!_done) {
         long left = deadline - System.nanoTime();
         if (left <= 0) {
            throw new TimeoutException("No result within " + timeout + " " + unit);
         }
         TimeUnit.NANOSECONDS.timedWait(this, left);
      }
      return result();
   }

   private synchronized boolean complete(T result, Exception fault, boolean cancelled) {
      if (_done) {
         return false;
      }
      _result = result;
      _fault = fault;
      _cancelled = cancelled;
      _done = true;
      notifyAll();
      return true;
   }

   private T result() throws ExecutionException {
      if (_cancelled) {
         throw new CancellationException();
      }
      if (_fault != null) {
         throw new ExecutionException(_fault);
      }
      return _result;
   }
}
