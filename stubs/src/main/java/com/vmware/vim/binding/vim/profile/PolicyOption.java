/*
 * Stand-in for the outside binding type PolicyOption: an option of a policy with its parameters.
 */
package com.vmware.vim.binding.vim.profile;

import com.vmware.vim.binding.vmodl.KeyAnyValue;

import java.io.Serializable;

public interface PolicyOption extends Serializable {

   String getId();

   void setId(String id);

   KeyAnyValue[] getParameter();

   void setParameter(KeyAnyValue[] parameter);
}
