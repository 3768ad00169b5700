/*
 * Stand-in for the outside binding type Profile: the base of stored profiles (id, name,
 * description, who created and last changed it, and when). The id is also a public field, as
 * callers read it directly.
 */
package com.vmware.vim.binding.pbm.profile;

import java.io.Serializable;
import java.util.Calendar;

public class Profile implements Serializable {

   private static final long serialVersionUID = 1L;

   public ProfileId profileId;
   private String _name;
   private String _description;
   private Calendar _creationTime;
   private String _createdBy;
   private Calendar _lastUpdatedTime;
   private String _lastUpdatedBy;

   public Profile() {
   }

   public Profile(ProfileId profileId, String name, String description, Calendar creationTime,
         String createdBy, Calendar lastUpdatedTime, String lastUpdatedBy) {
      this.profileId = profileId;
      _name = name;
      _description = description;
      _creationTime = creationTime;
      _createdBy = createdBy;
      _lastUpdatedTime = lastUpdatedTime;
      _lastUpdatedBy = lastUpdatedBy;
   }

   public ProfileId getProfileId() {
      return profileId;
   }

   public void setProfileId(ProfileId profileId) {
      this.profileId = profileId;
   }

   public String getName() {
      return _name;
   }

   public void setName(String name) {
      _name = name;
   }

   public String getDescription() {
      return _description;
   }

   public void setDescription(String description) {
      _description = description;
   }

   public Calendar getCreationTime() {
      return _creationTime;
   }

   public void setCreationTime(Calendar creationTime) {
      _creationTime = creationTime;
   }

   public String getCreatedBy() {
      return _createdBy;
   }

   public void setCreatedBy(String createdBy) {
      _createdBy = createdBy;
   }

   public Calendar getLastUpdatedTime() {
      return _lastUpdatedTime;
   }

   public void setLastUpdatedTime(Calendar lastUpdatedTime) {
      _lastUpdatedTime = lastUpdatedTime;
   }

   public String getLastUpdatedBy() {
      return _lastUpdatedBy;
   }

   public void setLastUpdatedBy(String lastUpdatedBy) {
      _lastUpdatedBy = lastUpdatedBy;
   }
}
