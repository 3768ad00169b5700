/*
 * Unchecked exception carrying a message and an optional cause, so callers need not declare it.
 */
package com.vmware.sps.fault;

public class ConnectionNotInitializedException extends RuntimeException{
   private static final long serialVersionUID = 5964988681757644934L;

   public ConnectionNotInitializedException(String message) {
      super(message);
   }
   public ConnectionNotInitializedException(String message, Throwable e) {
      super(message, e);
   }
}
