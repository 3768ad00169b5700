/*
 * Stand-in for the outside binding type CapabilityConstraintsRequirement: a placement requirement
 * given as capability constraints.
 */
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;

public class CapabilityConstraintsRequirement extends Requirement {

   private static final long serialVersionUID = 1L;

   private CapabilityConstraints _constraints;

   public CapabilityConstraintsRequirement() {
   }

   public CapabilityConstraintsRequirement(String requirementType, boolean mandatory,
         CapabilityConstraints constraints) {
      super(requirementType, mandatory);
      _constraints = constraints;
   }

   public CapabilityConstraints getConstraints() {
      return _constraints;
   }

   public void setConstraints(CapabilityConstraints constraints) {
      _constraints = constraints;
   }
}
