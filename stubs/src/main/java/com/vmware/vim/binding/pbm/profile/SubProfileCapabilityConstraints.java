/*
 * Stand-in for the outside binding type SubProfileCapabilityConstraints: profile constraints as a
 * list of sub-profiles (rule sets), each a named set of capability instances. A sub-profile with
 * candidates also lists the hubs that may satisfy it.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.placement.PlacementHub;

import java.io.Serializable;

public class SubProfileCapabilityConstraints extends CapabilityConstraints {

   private static final long serialVersionUID = 1L;

   private SubProfile[] _subProfiles;

   public SubProfileCapabilityConstraints() {
   }

   public SubProfileCapabilityConstraints(SubProfile[] subProfiles) {
      _subProfiles = subProfiles;
   }

   public SubProfile[] getSubProfiles() {
      return _subProfiles;
   }

   public void setSubProfiles(SubProfile[] subProfiles) {
      _subProfiles = subProfiles;
   }

   public static class SubProfile implements Serializable {

      private static final long serialVersionUID = 1L;

      private String _name;
      private CapabilityInstance[] _capability;
      private Boolean _forceProvision;

      public SubProfile() {
      }

      public SubProfile(String name, CapabilityInstance[] capability, Boolean forceProvision) {
         _name = name;
         _capability = capability;
         _forceProvision = forceProvision;
      }

      public String getName() {
         return _name;
      }

      public void setName(String name) {
         _name = name;
      }

      public CapabilityInstance[] getCapability() {
         return _capability;
      }

      public void setCapability(CapabilityInstance[] capability) {
         _capability = capability;
      }

      public Boolean getForceProvision() {
         return _forceProvision;
      }

      public void setForceProvision(Boolean forceProvision) {
         _forceProvision = forceProvision;
      }

      public Boolean isForceProvision() {
         return _forceProvision;
      }
   }

   public static class SubProfileWithCandidates extends SubProfile {

      private static final long serialVersionUID = 1L;

      private PlacementHub[] _candidateHubs;

      public SubProfileWithCandidates() {
      }

      public PlacementHub[] getCandidateHubs() {
         return _candidateHubs;
      }

      public void setCandidateHubs(PlacementHub[] candidateHubs) {
         _candidateHubs = candidateHubs;
      }
   }
}
