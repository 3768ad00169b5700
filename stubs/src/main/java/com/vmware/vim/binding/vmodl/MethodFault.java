/*
 * Stand-in for the outside binding type MethodFault: the base of every fault a remote call can
 * raise. It is unchecked and travels back to the caller as itself.
 */
package com.vmware.vim.binding.vmodl;

public class MethodFault extends RuntimeException {

   private static final long serialVersionUID = 1L;

   private String _message;
   private Throwable _faultCause;
   private LocalizableMessage[] _faultMessage;

   public MethodFault() {
   }

   public MethodFault(String message) {
      _message = message;
   }

   @Override
   public String getMessage() {
      return _message;
   }

   public void setMessage(String message) {
      _message = message;
   }

   public Throwable getFaultCause() {
      return _faultCause;
   }

   public void setFaultCause(Throwable faultCause) {
      _faultCause = faultCause;
   }

   @Override
   public synchronized Throwable getCause() {
      return _faultCause;
   }

   public LocalizableMessage[] getFaultMessage() {
      return _faultMessage;
   }

   public void setFaultMessage(LocalizableMessage[] faultMessage) {
      _faultMessage = faultMessage;
   }
}
