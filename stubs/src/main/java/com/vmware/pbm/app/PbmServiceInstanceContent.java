/*
 * Stand-in for the service content of the outside profile-based management container: the
 * references of its profile manager and capability metadata manager.
 */
package com.vmware.pbm.app;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.Serializable;

public class PbmServiceInstanceContent implements Serializable {

   private static final long serialVersionUID = 1L;

   private ManagedObjectReference _profileManager;
   private ManagedObjectReference _capabilityMetadataManager;

   public PbmServiceInstanceContent() {
   }

   public PbmServiceInstanceContent(ManagedObjectReference profileManager,
         ManagedObjectReference capabilityMetadataManager) {
      _profileManager = profileManager;
      _capabilityMetadataManager = capabilityMetadataManager;
   }

   public ManagedObjectReference getProfileManager() {
      return _profileManager;
   }

   public void setProfileManager(ManagedObjectReference profileManager) {
      _profileManager = profileManager;
   }

   public ManagedObjectReference getCapabilityMetadataManager() {
      return _capabilityMetadataManager;
   }

   public void setCapabilityMetadataManager(ManagedObjectReference capabilityMetadataManager) {
      _capabilityMetadataManager = capabilityMetadataManager;
   }
}
