/*
 * Stand-in for the outside exception com.vmware.vim.query.client.exception.ValidationException:
 * the query service refused a request as invalid, e.g. a feed sequence it no longer has.
 */
package com.vmware.vim.query.client.exception;

/**
 * The query service found the request invalid.
 */
public class ValidationException extends ClientException {
   private static final long serialVersionUID = 1L;

   public ValidationException(String message) {
      super(message);
   }
}
