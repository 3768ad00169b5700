/*
 * Stand-in for the outside binding class CategoryInfoImpl: the data object behind CategoryInfo.
 */
package com.vmware.vim.binding.impl.dataservice.tagging;

import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;

public class CategoryInfoImpl implements CategoryInfo {

   private static final long serialVersionUID = 1L;

   private String _name;
   private String _description;
   private CategoryInfo.Cardinality _cardinality;

   public CategoryInfoImpl() {
   }

   @Override
   public String getName() {
      return _name;
   }

   @Override
   public void setName(String name) {
      _name = name;
   }

   @Override
   public String getDescription() {
      return _description;
   }

   @Override
   public void setDescription(String description) {
      _description = description;
   }

   @Override
   public CategoryInfo.Cardinality getCardinality() {
      return _cardinality;
   }

   @Override
   public void setCardinality(CategoryInfo.Cardinality cardinality) {
      _cardinality = cardinality;
   }
}
