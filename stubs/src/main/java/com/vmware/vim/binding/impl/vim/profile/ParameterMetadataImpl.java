/*
 * Stand-in for the outside binding class ParameterMetadataImpl: the data object behind
 * ParameterMetadata.
 */
package com.vmware.vim.binding.impl.vim.profile;

import com.vmware.vim.binding.vim.ExtendedElementDescription;
import com.vmware.vim.binding.vim.profile.ParameterMetadata;

public class ParameterMetadataImpl implements ParameterMetadata {

   private static final long serialVersionUID = 1L;

   private ExtendedElementDescription _id;
   private boolean _optional;

   public ParameterMetadataImpl() {
   }

   @Override
   public ExtendedElementDescription getId() {
      return _id;
   }

   @Override
   public void setId(ExtendedElementDescription id) {
      _id = id;
   }

   @Override
   public boolean isOptional() {
      return _optional;
   }

   @Override
   public void setOptional(boolean optional) {
      _optional = optional;
   }
}
