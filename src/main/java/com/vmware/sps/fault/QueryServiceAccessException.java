/*
 * Unchecked exception with a message and an optional cause, so no throws clause is needed.
 */
package com.vmware.sps.fault;

public class QueryServiceAccessException extends RuntimeException {
   private static final long serialVersionUID = 140425092460403228L;

   public QueryServiceAccessException(String message) {
      super(message);
   }

   public QueryServiceAccessException(String message, Throwable e) {
      super(message, e);
   }
}
