/*
 * Stand-in for the outside binding fault NotEnoughLicenses: the operation needs a licence that is
 * not there.
 */
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class NotEnoughLicenses extends MethodFault {

   private static final long serialVersionUID = 1L;

   public NotEnoughLicenses() {
   }
}
