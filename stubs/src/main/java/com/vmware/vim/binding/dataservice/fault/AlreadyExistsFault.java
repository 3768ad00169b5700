/*
 * Stand-in for the outside binding fault AlreadyExistsFault: the query service holds such an item
 * (provider, category or tag) already.
 */
package com.vmware.vim.binding.dataservice.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class AlreadyExistsFault extends MethodFault {

   private static final long serialVersionUID = 1L;

   public AlreadyExistsFault() {
   }
}
