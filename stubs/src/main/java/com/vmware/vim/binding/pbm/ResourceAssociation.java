/*
 * Stand-in for the outside binding type ResourceAssociation: the profiles associated with one
 * resource (a capability metadata uid), as the VASA policy manager reports them.
 */
package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.pbm.profile.ProfileId;

import java.io.Serializable;

public class ResourceAssociation implements Serializable {

   private static final long serialVersionUID = 1L;

   private String _resourceId;
   private ProfileId[] _profileId;

   public ResourceAssociation() {
   }

   public String getResourceId() {
      return _resourceId;
   }

   public void setResourceId(String resourceId) {
      _resourceId = resourceId;
   }

   public ProfileId[] getProfileId() {
      return _profileId;
   }

   public void setProfileId(ProfileId[] profileId) {
      _profileId = profileId;
   }
}
