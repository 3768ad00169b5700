/*
 * Stand-in for the outside binding type ProfileProviderInfo: the registration record of a profile
 * provider, with the profile types it serves.
 */
package com.vmware.vim.binding.pbm.profile.provider;

import com.vmware.vim.binding.pbm.profile.ProfileType;
import com.vmware.vim.binding.pbm.provider.ProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ProfileProviderInfo extends ProviderInfo {

   private static final long serialVersionUID = 1L;

   private ProfileType[] _profileType;

   public ProfileProviderInfo() {
   }

   public ProfileProviderInfo(String uniqueId, String summary, String description,
         ProfileType[] profileType, ManagedObjectReference provider) {
      super(uniqueId, summary, description, provider);
      _profileType = profileType;
   }

   public ProfileType[] getProfileType() {
      return _profileType;
   }

   public void setProfileType(ProfileType[] profileType) {
      _profileType = profileType;
   }
}
