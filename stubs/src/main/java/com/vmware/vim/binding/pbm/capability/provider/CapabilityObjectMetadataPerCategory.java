/*
 * Stand-in for the outside binding type CapabilityObjectMetadataPerCategory: the capability
 * metadata of one category of a schema.
 */
package com.vmware.vim.binding.pbm.capability.provider;

import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;

import java.io.Serializable;

public class CapabilityObjectMetadataPerCategory implements Serializable {

   private static final long serialVersionUID = 1L;

   private String _subCategory;
   private CapabilityMetadata[] _capabilityMetadata;

   public CapabilityObjectMetadataPerCategory() {
   }

   public CapabilityObjectMetadataPerCategory(String subCategory,
         CapabilityMetadata[] capabilityMetadata) {
      _subCategory = subCategory;
      _capabilityMetadata = capabilityMetadata;
   }

   public String getSubCategory() {
      return _subCategory;
   }

   public void setSubCategory(String subCategory) {
      _subCategory = subCategory;
   }

   public CapabilityMetadata[] getCapabilityMetadata() {
      return _capabilityMetadata;
   }

   public void setCapabilityMetadata(CapabilityMetadata[] capabilityMetadata) {
      _capabilityMetadata = capabilityMetadata;
   }
}
