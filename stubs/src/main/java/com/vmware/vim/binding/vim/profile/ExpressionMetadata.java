/*
 * Stand-in for the outside binding type ExpressionMetadata: describes an expression that profiles
 * can use; the code only hands back arrays of it.
 */
package com.vmware.vim.binding.vim.profile;

import java.io.Serializable;

public interface ExpressionMetadata extends Serializable {
}
