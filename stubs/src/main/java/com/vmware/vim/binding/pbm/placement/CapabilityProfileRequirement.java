/*
 * Stand-in for the outside binding type CapabilityProfileRequirement: a placement requirement given
 * as the id of a stored profile.
 */
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.pbm.profile.ProfileId;

public class CapabilityProfileRequirement extends Requirement {

   private static final long serialVersionUID = 1L;

   private ProfileId _profileId;

   public CapabilityProfileRequirement() {
   }

   public ProfileId getProfileId() {
      return _profileId;
   }

   public void setProfileId(ProfileId profileId) {
      _profileId = profileId;
   }
}
