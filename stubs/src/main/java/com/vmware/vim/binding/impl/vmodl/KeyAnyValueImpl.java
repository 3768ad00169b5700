/*
 * Stand-in for the outside binding class KeyAnyValueImpl: the data object behind KeyAnyValue.
 */
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.KeyAnyValue;

public class KeyAnyValueImpl implements KeyAnyValue {

   private static final long serialVersionUID = 1L;

   private String _key;
   private Object _value;

   public KeyAnyValueImpl() {
   }

   @Override
   public String getKey() {
      return _key;
   }

   @Override
   public void setKey(String key) {
      _key = key;
   }

   @Override
   public Object getValue() {
      return _value;
   }

   @Override
   public void setValue(Object value) {
      _value = value;
   }
}
