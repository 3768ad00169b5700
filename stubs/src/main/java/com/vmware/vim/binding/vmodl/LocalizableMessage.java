/*
 * Stand-in for the outside binding type LocalizableMessage: a message key with its arguments,
 * carried by faults and compliance failures.
 */
package com.vmware.vim.binding.vmodl;

import java.io.Serializable;

public interface LocalizableMessage extends Serializable {

   String getKey();

   void setKey(String key);

   KeyAnyValue[] getArg();

   void setArg(KeyAnyValue[] arg);
}
