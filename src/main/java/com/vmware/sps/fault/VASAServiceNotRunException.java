/*
 * Unchecked exception with a message and an optional cause; callers need not declare it.
 */
package com.vmware.sps.fault;

public class VASAServiceNotRunException extends RuntimeException {
   private static final long serialVersionUID = -8548013940542488015L;
   
   public VASAServiceNotRunException(String message) {
      super(message);
   }
   
   public VASAServiceNotRunException(String message, Throwable e) {
      super(message, e);
   }
}
