/*
 * Stand-in for the outside exception com.vmware.vim.query.client.exception.ClientException: a
 * failed call of the query service client.
 */
package com.vmware.vim.query.client.exception;

/**
 * A call of the query service failed.
 */
public class ClientException extends Exception {
   private static final long serialVersionUID = 1L;

   public ClientException(String message) {
      super(message);
   }

   public ClientException(String message, Throwable cause) {
      super(message, cause);
   }
}
