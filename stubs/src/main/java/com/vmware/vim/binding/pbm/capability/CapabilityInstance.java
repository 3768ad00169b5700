/*
 * Stand-in for the outside binding type CapabilityInstance: one capability of a profile or a
 * resource, named by its unique id, with its constraints.
 */
package com.vmware.vim.binding.pbm.capability;

import java.io.Serializable;

public class CapabilityInstance implements Serializable {

   private static final long serialVersionUID = 1L;

   private CapabilityMetadata.UniqueId _id;
   private ConstraintInstance[] _constraint;

   public CapabilityInstance() {
   }

   public CapabilityInstance(CapabilityMetadata.UniqueId id, ConstraintInstance[] constraint) {
      _id = id;
      _constraint = constraint;
   }

   public CapabilityMetadata.UniqueId getId() {
      return _id;
   }

   public void setId(CapabilityMetadata.UniqueId id) {
      _id = id;
   }

   public ConstraintInstance[] getConstraint() {
      return _constraint;
   }

   public void setConstraint(ConstraintInstance[] constraint) {
      _constraint = constraint;
   }
}
