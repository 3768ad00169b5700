/*
 * Stand-in for the outside remote-call runtime's ActivationValidator: asked by the adapter server
 * before each call whether the call may run.
 */
package com.vmware.vim.vmomi.server;

public interface ActivationValidator {

   /**
    * Decides on the call and completes the future with {@link Future#setValid()} (the call runs)
    * or {@link Future#setFault(Exception)} (the caller gets that fault instead).
    */
   void validate(Activation activation, Future future);

   /** The answer of a validator. */
   interface Future {

      void setValid();

      void setFault(Exception fault);
   }
}
