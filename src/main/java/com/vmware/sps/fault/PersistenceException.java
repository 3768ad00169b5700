/*
 * Checked exception with a message and an optional cause; callers must catch or declare it.
 */
package com.vmware.sps.fault;

public class PersistenceException extends Exception {
   private static final long serialVersionUID = -6346926212926901399L;

   public PersistenceException(final String message) {
      super(message);
   }

   public PersistenceException(final String message, final Throwable e) {
      super(message, e);
   }
}
