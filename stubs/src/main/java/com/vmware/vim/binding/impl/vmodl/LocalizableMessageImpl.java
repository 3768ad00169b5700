/*
 * Stand-in for the outside binding class LocalizableMessageImpl: the data object behind
 * LocalizableMessage.
 */
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.LocalizableMessage;

public class LocalizableMessageImpl implements LocalizableMessage {

   private static final long serialVersionUID = 1L;

   private String _key;
   private KeyAnyValue[] _arg;

   public LocalizableMessageImpl() {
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
   public KeyAnyValue[] getArg() {
      return _arg;
   }

   @Override
   public void setArg(KeyAnyValue[] arg) {
      _arg = arg;
   }
}
