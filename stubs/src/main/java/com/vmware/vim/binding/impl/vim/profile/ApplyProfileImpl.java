/*
 * Stand-in for the outside binding class ApplyProfileImpl: the data object behind ApplyProfile.
 */
package com.vmware.vim.binding.impl.vim.profile;

import com.vmware.vim.binding.vim.profile.ApplyProfile;
import com.vmware.vim.binding.vim.profile.Policy;

/**
 * Lacks fields the real ApplyProfile has, such as property.
 */
public class ApplyProfileImpl implements ApplyProfile {

   private static final long serialVersionUID = 1L;

   private boolean _enabled;
   private String _profileTypeName;
   private Policy[] _policy;

   public ApplyProfileImpl() {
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
   public String getProfileTypeName() {
      return _profileTypeName;
   }

   @Override
   public void setProfileTypeName(String profileTypeName) {
      _profileTypeName = profileTypeName;
   }

   @Override
   public Policy[] getPolicy() {
      return _policy;
   }

   @Override
   public void setPolicy(Policy[] policy) {
      _policy = policy;
   }
}
