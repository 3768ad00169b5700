/*
 * Stand-in for the outside binding type TypeInfo: the type name of a capability property.
 */
package com.vmware.vim.binding.pbm.capability;

import java.io.Serializable;

public class TypeInfo implements Serializable {

   private static final long serialVersionUID = 1L;

   private String _typeName;

   public TypeInfo() {
   }

   public TypeInfo(String typeName) {
      _typeName = typeName;
   }

   public String getTypeName() {
      return _typeName;
   }

   public void setTypeName(String typeName) {
      _typeName = typeName;
   }
}
