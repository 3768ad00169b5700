/*
 * Stand-in for the outside binding type DefaultCapabilityBasedProfile: a default profile a storage
 * provider publishes for a storage container and its virtual volume types.
 */
package com.vmware.vim.binding.pbm.profile;

public class DefaultCapabilityBasedProfile extends CapabilityBasedProfile {

   private static final long serialVersionUID = 1L;

   private String[] _vvolType;
   private String _containerId;

   public DefaultCapabilityBasedProfile() {
   }

   public String[] getVvolType() {
      return _vvolType;
   }

   public void setVvolType(String[] vvolType) {
      _vvolType = vvolType;
   }

   public String getContainerId() {
      return _containerId;
   }

   public void setContainerId(String containerId) {
      _containerId = containerId;
   }
}
