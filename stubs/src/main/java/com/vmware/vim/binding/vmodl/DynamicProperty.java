/*
 * Stand-in for the outside binding type DynamicProperty: one property value returned by the
 * property collector.
 */
package com.vmware.vim.binding.vmodl;

import java.io.Serializable;

public class DynamicProperty implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * The vSphere DynamicProperty also has a name; this stub keeps only val.
    */
   private Object _val;

   public DynamicProperty() {
   }

   public Object getVal() {
      return _val;
   }

   public void setVal(Object val) {
      _val = val;
   }
}
