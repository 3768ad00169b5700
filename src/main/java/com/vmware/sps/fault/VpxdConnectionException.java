/*
 * Unchecked exception with a message and an optional cause, so no throws clause is needed.
 */
package com.vmware.sps.fault;

public class VpxdConnectionException extends RuntimeException {
   private static final long serialVersionUID = 140425092460403225L;

   public VpxdConnectionException(String message) {
      super(message);
   }

   public VpxdConnectionException(String message, Throwable e) {
      super(message, e);
   }
}
