/*
 * Checked exception carrying a message and, optionally, the underlying cause.
 */
package com.vmware.sps.pbm;

public class ProfileCreationException extends Exception {

   private static final long serialVersionUID = 7461421067111330545L;

   public ProfileCreationException(String msg) {
      super(msg);
   }

   public ProfileCreationException(String msg, Throwable e) {
      super(msg, e);
   }
}
