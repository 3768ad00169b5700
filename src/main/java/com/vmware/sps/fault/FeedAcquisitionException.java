/*
 * Checked exception carrying a message and an optional cause, which callers must catch or declare.
 */
package com.vmware.sps.fault;

public class FeedAcquisitionException extends Exception {
   private static final long serialVersionUID = 8859937514391101067L;

   public FeedAcquisitionException(final String message) {
      super(message);
   }

   public FeedAcquisitionException(final String message, final Throwable e) {
      super(message, e);
   }
}
