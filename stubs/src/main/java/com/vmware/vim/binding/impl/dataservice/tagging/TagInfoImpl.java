/*
 * Stand-in for the outside binding class TagInfoImpl: the data object behind TagInfo.
 */
package com.vmware.vim.binding.impl.dataservice.tagging;

import com.vmware.vim.binding.dataservice.tagging.TagInfo;

public class TagInfoImpl implements TagInfo {

   private static final long serialVersionUID = 1L;

   private String _name;
   private String _description;

   public TagInfoImpl() {
   }

   public TagInfoImpl(String name, String description) {
      _name = name;
      _description = description;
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
}
