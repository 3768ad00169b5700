/*
 * Unchecked exception with a message and an optional cause, so no throws clause is needed.
 */
package com.vmware.sps.fault;

public class UpgradeException extends RuntimeException {
   private static final long serialVersionUID = 3563180712034061621L;

   public UpgradeException(String message) {
      super(message);
   }

   public UpgradeException(String message, Throwable e) {
      super(message, e);
   }
}
