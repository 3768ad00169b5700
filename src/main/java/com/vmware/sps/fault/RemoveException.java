/*
 * Checked exception carrying a message and an optional cause for callers to handle.
 */
package com.vmware.sps.fault;

public class RemoveException extends Exception {
   private static final long serialVersionUID = 7461421067111330545L;

   public RemoveException(String message) {
      super(message);
   }
   
   public RemoveException(String message, Throwable e) {
      super(message, e);
   }
}
