/*
 * Stand-in for the outside binding type KeyValue: a string key with a string value.
 */
package com.vmware.vim.binding.vim;

import java.io.Serializable;

public interface KeyValue extends Serializable {

   String getKey();

   void setKey(String key);

   String getValue();

   void setValue(String value);
}
