/*
 * Stand-in for the outside binding type AssociateOp: associates an entity with a profile. Its
 * fields are public, as callers set them directly.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.pbm.ServerObjectRef;

public class AssociateOp extends ChangeAssociationOp {

   private static final long serialVersionUID = 1L;

   public ServerObjectRef entity;
   public ProfileId profile;

   public AssociateOp() {
   }

   public ServerObjectRef getEntity() {
      return entity;
   }

   public void setEntity(ServerObjectRef entity) {
      this.entity = entity;
   }

   public ProfileId getProfile() {
      return profile;
   }

   public void setProfile(ProfileId profile) {
      this.profile = profile;
   }
}
