/*
 * Stand-in for the outside fault com.vmware.vim.storage.common.fault.ConnectionNotInitializedException:
 * thrown when a connection is used before it has been set up.
 */
package com.vmware.vim.storage.common.fault;

/**
 * Unchecked; a connection was used before it was set up.
 */
public class ConnectionNotInitializedException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public ConnectionNotInitializedException(String message) {
      super(message);
   }
}
