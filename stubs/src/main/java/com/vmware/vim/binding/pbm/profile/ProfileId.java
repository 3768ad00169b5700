/*
 * Stand-in for the outside binding type ProfileId: the unique id of a profile.
 */
package com.vmware.vim.binding.pbm.profile;

import java.io.Serializable;

public class ProfileId implements Serializable {

   private static final long serialVersionUID = 1L;

   private String _uniqueId;

   public ProfileId() {
   }

   public ProfileId(String uniqueId) {
      _uniqueId = uniqueId;
   }

   public String getUniqueId() {
      return _uniqueId;
   }

   public void setUniqueId(String uniqueId) {
      _uniqueId = uniqueId;
   }

   @Override
   public String toString() {
      return _uniqueId;
   }
}
