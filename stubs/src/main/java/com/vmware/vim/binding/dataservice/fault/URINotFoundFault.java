/*
 * Stand-in for the outside binding fault URINotFoundFault: the query service knows no object with
 * the given URI.
 */
package com.vmware.vim.binding.dataservice.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class URINotFoundFault extends MethodFault {

   private static final long serialVersionUID = 1L;

   public URINotFoundFault() {
   }
}
