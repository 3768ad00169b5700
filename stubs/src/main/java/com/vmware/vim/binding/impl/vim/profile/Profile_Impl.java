/*
 * Stand-in for the outside binding class Profile_Impl: holds the data objects behind the nested
 * Profile types.
 */
package com.vmware.vim.binding.impl.vim.profile;

import com.vmware.vim.binding.vim.profile.Profile;

public class Profile_Impl {

   public static class CreateSpecImpl implements Profile.CreateSpec {

      private static final long serialVersionUID = 1L;

      private String _name;
      private String _annotation;

      public CreateSpecImpl() {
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
      public String getAnnotation() {
         return _annotation;
      }

      @Override
      public void setAnnotation(String annotation) {
         _annotation = annotation;
      }
   }

   /**
    * Empty body, unlike vSphere's ProfileDescription, which carries a section array.
    */
   public static class DescriptionImpl implements Profile.Description {

      private static final long serialVersionUID = 1L;

      public DescriptionImpl() {
      }
   }
}
