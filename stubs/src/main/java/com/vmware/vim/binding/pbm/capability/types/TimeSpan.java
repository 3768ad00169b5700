/*
 * Stand-in for the outside binding type TimeSpan: a property value given as a number of time units
 * (for example 5 and "MINUTES").
 */
package com.vmware.vim.binding.pbm.capability.types;

import java.io.Serializable;

public class TimeSpan implements Serializable {

   private static final long serialVersionUID = 1L;

   private int _value;
   private String _unit;

   public TimeSpan() {
   }

   public TimeSpan(int value, String unit) {
      _value = value;
      _unit = unit;
   }

   public int getValue() {
      return _value;
   }

   public void setValue(int value) {
      _value = value;
   }

   public String getUnit() {
      return _unit;
   }

   public void setUnit(String unit) {
      _unit = unit;
   }

   @Override
   public String toString() {
      return "TimeSpan[" + _value + " " + _unit + "]";
   }
}
