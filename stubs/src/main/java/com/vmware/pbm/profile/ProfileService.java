/*
 * Stand-in for the outside profile-based management container's ProfileService: the side of its
 * profile manager that creates requirement profiles (used in process by the upgrade of old data,
 * and served with the profile manager on the container's port, so that clients can create the
 * profiles they associate).
 */
package com.vmware.pbm.profile;

import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ProfileService extends ManagedObject {

   /**
    * Creates a requirement profile from the spec and returns its new id.
    */
   ProfileId createProfileForUpgrade(CapabilityBasedProfileCreateSpec createSpec);
}
