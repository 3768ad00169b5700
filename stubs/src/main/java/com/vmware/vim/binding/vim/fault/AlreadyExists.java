/*
 * Stand-in for the outside binding fault AlreadyExists: the named item exists already.
 */
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class AlreadyExists extends MethodFault {

   private static final long serialVersionUID = 1L;

   private String _name;

   public AlreadyExists() {
   }

   public AlreadyExists(String name) {
      _name = name;
   }

   public String getName() {
      return _name;
   }

   public void setName(String name) {
      _name = name;
   }
}
