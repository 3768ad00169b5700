/*
 * Unchecked exception offering four constructors: none, a message, a cause, or a message with a
 * cause, so it can wrap another throwable directly.
 */
package com.vmware.sps.fault;

public class QsConnectionException extends RuntimeException {
   private static final long serialVersionUID = 8363704954187422287L;

   public QsConnectionException() {
      super();
   }

   public QsConnectionException(final String message) {
      super(message);
   }

   public QsConnectionException(final String message, final Throwable cause) {
      super(message, cause);
   }

   public QsConnectionException(final Throwable cause) {
      super(cause);
   }
}
