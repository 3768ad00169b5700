/*
 * Unchecked exception with a message and an optional cause; callers need not declare it.
 */
package com.vmware.sps.fault;

public class SpsInitializedException extends RuntimeException {
   private static final long serialVersionUID = -3944619213882143814L;

   public SpsInitializedException(String message) {
      super(message);
   }

   public SpsInitializedException(String message, Throwable e) {
      super(message, e);
   }
}
