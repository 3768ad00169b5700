/*
 * Stand-in for the outside binding type PropertyInstance: the value of one capability property.
 * The value is a plain value or a DiscreteSet, Range or TimeSpan.
 */
package com.vmware.vim.binding.pbm.capability;

import java.io.Serializable;

public class PropertyInstance implements Serializable {

   private static final long serialVersionUID = 1L;

   private String _id;
   private Object _value;

   public PropertyInstance() {
   }

   public PropertyInstance(String id, Object value) {
      _id = id;
      _value = value;
   }

   public String getId() {
      return _id;
   }

   public void setId(String id) {
      _id = id;
   }

   public Object getValue() {
      return _value;
   }

   public void setValue(Object value) {
      _value = value;
   }
}
