/*
 * Stand-in for the outside binding fault InvalidArgument: an argument of a call is not valid; it
 * names the offending property.
 */
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class InvalidArgument extends MethodFault {

   private static final long serialVersionUID = 1L;

   private String _invalidProperty;

   public InvalidArgument() {
   }

   public InvalidArgument(String invalidProperty) {
      _invalidProperty = invalidProperty;
   }

   public String getInvalidProperty() {
      return _invalidProperty;
   }

   public void setInvalidProperty(String invalidProperty) {
      _invalidProperty = invalidProperty;
   }
}
