/*
 * Stand-in for the outside binding fault SystemError: the server failed; it carries the reason.
 */
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class SystemError extends MethodFault {

   private static final long serialVersionUID = 1L;

   private String _reason;

   public SystemError() {
   }

   public SystemError(String reason) {
      _reason = reason;
   }

   public String getReason() {
      return _reason;
   }

   public void setReason(String reason) {
      _reason = reason;
   }
}
