/*
 * Stand-in for the outside binding type DiscreteSet: a property value given as a set of allowed
 * values.
 */
package com.vmware.vim.binding.pbm.capability.types;

import java.io.Serializable;
import java.util.Arrays;

public class DiscreteSet implements Serializable {

   private static final long serialVersionUID = 1L;

   private Object[] _values;

   public DiscreteSet() {
   }

   public DiscreteSet(Object[] values) {
      _values = values;
   }

   public Object[] getValues() {
      return _values;
   }

   public void setValues(Object[] values) {
      _values = values;
   }

   @Override
   public String toString() {
      return "DiscreteSet" + Arrays.toString(_values);
   }
}
