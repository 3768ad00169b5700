/*
 * Stand-in for the outside binding type ProfileType: the kind of profile a provider serves (for
 * example "CapabilityBased").
 */
package com.vmware.vim.binding.pbm.profile;

import java.io.Serializable;

public class ProfileType implements Serializable {

   private static final long serialVersionUID = 1L;

   private String _uniqueId;

   public ProfileType() {
   }

   public ProfileType(String uniqueId) {
      _uniqueId = uniqueId;
   }

   public String getUniqueId() {
      return _uniqueId;
   }

   public void setUniqueId(String uniqueId) {
      _uniqueId = uniqueId;
   }
}
