/*
 * Stand-in for the outside binding type ExtendedElementDescription: a label and a summary that
 * describe an element.
 */
package com.vmware.vim.binding.vim;

import java.io.Serializable;

public interface ExtendedElementDescription extends Serializable {

   String getLabel();

   void setLabel(String label);

   String getSummary();

   void setSummary(String summary);
}
