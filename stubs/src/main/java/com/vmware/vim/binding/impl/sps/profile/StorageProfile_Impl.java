/*
 * Stand-in for the outside binding class StorageProfile_Impl: holds the data objects behind the
 * nested StorageProfile types.
 */
package com.vmware.vim.binding.impl.sps.profile;

import com.vmware.vim.binding.impl.vim.profile.Profile_Impl;
import com.vmware.vim.binding.sps.profile.StorageProfile;
import com.vmware.vim.binding.vim.profile.ApplyProfile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class StorageProfile_Impl {

   public static class LabelConfigSpecImpl extends Profile_Impl.CreateSpecImpl
         implements StorageProfile.LabelConfigSpec {

      private static final long serialVersionUID = 1L;

      private String[] _systemLabel;
      private String[] _customLabel;

      public LabelConfigSpecImpl() {
      }

      @Override
      public String[] getSystemLabel() {
         return _systemLabel;
      }

      @Override
      public void setSystemLabel(String[] systemLabel) {
         _systemLabel = systemLabel;
      }

      @Override
      public String[] getCustomLabel() {
         return _customLabel;
      }

      @Override
      public void setCustomLabel(String[] customLabel) {
         _customLabel = customLabel;
      }
   }

   public static class ConfigInfoImpl implements StorageProfile.ConfigInfo {

      private static final long serialVersionUID = 1L;

      private String _name;
      private String _annotation;
      private boolean _enabled;
      private ManagedObjectReference _storageProfile;
      private ApplyProfile _profile;

      public ConfigInfoImpl() {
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

      @Override
      public boolean isEnabled() {
         return _enabled;
      }

      @Override
      public void setEnabled(boolean enabled) {
         _enabled = enabled;
      }

      @Override
      public ManagedObjectReference getStorageProfile() {
         return _storageProfile;
      }

      @Override
      public void setStorageProfile(ManagedObjectReference storageProfile) {
         _storageProfile = storageProfile;
      }

      @Override
      public ApplyProfile getProfile() {
         return _profile;
      }

      @Override
      public void setProfile(ApplyProfile profile) {
         _profile = profile;
      }
   }
}
