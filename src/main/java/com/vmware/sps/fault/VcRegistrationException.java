/*
 * Unchecked exception carrying a message and an optional cause, which needs no throws clause.
 */
package com.vmware.sps.fault;

public class VcRegistrationException extends RuntimeException {
   private static final long serialVersionUID = -2276787968316421765L;

   public VcRegistrationException(String message) {
      super(message);
   }

   public VcRegistrationException(String message, Throwable e) {
      super(message, e);
   }
}
