/*
 * Holds a category name and tag name pair; both are set only in the constructor and read through
 * getters.
 */
package com.vmware.sps.pbm;

public class TagInformation {
   private String _categoryName;
   private String _tagName;

   public TagInformation(String categoryName, String tagName) {
      _categoryName = categoryName;
      _tagName = tagName;
   }

   public String getCategoryName() {
      return _categoryName;
   }

   public String getTagName() {
      return _tagName;
   }
}
