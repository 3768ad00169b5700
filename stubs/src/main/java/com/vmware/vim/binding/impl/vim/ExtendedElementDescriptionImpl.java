/*
 * Stand-in for the outside binding class ExtendedElementDescriptionImpl: the data object behind
 * ExtendedElementDescription.
 */
package com.vmware.vim.binding.impl.vim;

import com.vmware.vim.binding.vim.ExtendedElementDescription;

/**
 * Only label and summary; vSphere's ExtendedElementDescription also has key and
 * messageCatalogKeyPrefix.
 */
public class ExtendedElementDescriptionImpl implements ExtendedElementDescription {

   private static final long serialVersionUID = 1L;

   private String _label;
   private String _summary;

   public ExtendedElementDescriptionImpl() {
   }

   @Override
   public String getLabel() {
      return _label;
   }

   @Override
   public void setLabel(String label) {
      _label = label;
   }

   @Override
   public String getSummary() {
      return _summary;
   }

   @Override
   public void setSummary(String summary) {
      _summary = summary;
   }
}
