/*
 * Stand-in for the outside remote-call runtime's ClientException: a remote call could not be
 * carried out (no connection, refused server certificate, unreadable reply, client shut down).
 */
package com.vmware.vim.vmomi.client.exception;

public class ClientException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public ClientException(String message) {
      super(message);
   }

   public ClientException(String message, Throwable cause) {
      super(message, cause);
   }
}
