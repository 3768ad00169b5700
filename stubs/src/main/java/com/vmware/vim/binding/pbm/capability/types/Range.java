/*
 * Stand-in for the outside binding type Range: a property value given as an inclusive range from
 * min to max.
 */
package com.vmware.vim.binding.pbm.capability.types;

import java.io.Serializable;

public class Range implements Serializable {

   private static final long serialVersionUID = 1L;

   private Object _min;
   private Object _max;

   public Range() {
   }

   public Range(Object min, Object max) {
      _min = min;
      _max = max;
   }

   public Object getMin() {
      return _min;
   }

   public void setMin(Object min) {
      _min = min;
   }

   public Object getMax() {
      return _max;
   }

   public void setMax(Object max) {
      _max = max;
   }

   @Override
   public String toString() {
      return "Range[" + _min + ", " + _max + "]";
   }
}
