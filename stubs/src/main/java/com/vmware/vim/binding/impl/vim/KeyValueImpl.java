/*
 * Stand-in for the outside binding class KeyValueImpl: the data object behind KeyValue.
 */
package com.vmware.vim.binding.impl.vim;

import com.vmware.vim.binding.vim.KeyValue;

public class KeyValueImpl implements KeyValue {

   private static final long serialVersionUID = 1L;

   private String _key;
   private String _value;

   public KeyValueImpl() {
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
   public String getValue() {
      return _value;
   }

   @Override
   public void setValue(String value) {
      _value = value;
   }
}
