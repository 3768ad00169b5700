/*
 * Stand-in for the outside profile-based management container's ProfileService: the in-process
 * side of its profile manager, which creates requirement profiles for the upgrade of old data.
 */
package com.vmware.pbm.profile;

import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.ProfileId;

public interface ProfileService {

   /**
    * Creates a requirement profile from the spec and returns its new id.
    */
   ProfileId createProfileForUpgrade(CapabilityBasedProfileCreateSpec createSpec);
}
