/*
 * Stand-in for the outside binding type CapabilityBasedProfile: a profile whose content is
 * capability constraints, with its category (requirement or resource), resource type and
 * generation.
 */
package com.vmware.vim.binding.pbm.profile;

import java.util.Calendar;

public class CapabilityBasedProfile extends Profile {

   private static final long serialVersionUID = 1L;

   private String _profileCategory;
   private ResourceType _resourceType;
   private CapabilityConstraints _constraints;
   private Long _generationId;
   private boolean _defaultProfile;

   public CapabilityBasedProfile() {
   }

   public CapabilityBasedProfile(ProfileId profileId, String name, String description,
         Calendar creationTime, String createdBy, Calendar lastUpdatedTime, String lastUpdatedBy,
         String profileCategory, ResourceType resourceType, CapabilityConstraints constraints,
         Long generationId, boolean defaultProfile) {
      super(profileId, name, description, creationTime, createdBy, lastUpdatedTime, lastUpdatedBy);
      _profileCategory = profileCategory;
      _resourceType = resourceType;
      _constraints = constraints;
      _generationId = generationId;
      _defaultProfile = defaultProfile;
   }

   public String getProfileCategory() {
      return _profileCategory;
   }

   public void setProfileCategory(String profileCategory) {
      _profileCategory = profileCategory;
   }

   public ResourceType getResourceType() {
      return _resourceType;
   }

   public void setResourceType(ResourceType resourceType) {
      _resourceType = resourceType;
   }

   public CapabilityConstraints getConstraints() {
      return _constraints;
   }

   public void setConstraints(CapabilityConstraints constraints) {
      _constraints = constraints;
   }

   public Long getGenerationId() {
      return _generationId;
   }

   public void setGenerationId(Long generationId) {
      _generationId = generationId;
   }

   public boolean isDefaultProfile() {
      return _defaultProfile;
   }

   public void setDefaultProfile(boolean defaultProfile) {
      _defaultProfile = defaultProfile;
   }

   public enum ProfileCategoryEnum {
      REQUIREMENT, RESOURCE
   }
}
