/*
 * Unchecked exception with a message and an optional cause; callers need not declare it.
 */
package com.vmware.sps.fault;

public class QsRegistrationException extends RuntimeException {
   private static final long serialVersionUID = -8122772879854963003L;

   public QsRegistrationException(String message) {
      super(message);
   }

   public QsRegistrationException(String message, Throwable e) {
      super(message, e);
   }
}
