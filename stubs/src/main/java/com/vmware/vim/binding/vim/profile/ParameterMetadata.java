/*
 * Stand-in for the outside binding type ParameterMetadata: describes one parameter of a policy
 * option.
 */
package com.vmware.vim.binding.vim.profile;

import com.vmware.vim.binding.vim.ExtendedElementDescription;

import java.io.Serializable;

public interface ParameterMetadata extends Serializable {

   ExtendedElementDescription getId();

   void setId(ExtendedElementDescription id);

   boolean isOptional();

   void setOptional(boolean optional);
}
