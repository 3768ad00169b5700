/*
 * Checked exception with a message and an optional cause, which callers must handle.
 */
package com.vmware.sps.fault;

public class QsQueryException extends Exception {
   private static final long serialVersionUID = 8257094233131749885L;

   public QsQueryException(final String message) {
      super(message);
   }

   public QsQueryException(final String message, final Throwable e) {
      super(message, e);
   }
}
