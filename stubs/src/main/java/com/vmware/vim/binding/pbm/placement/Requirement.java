/*
 * Stand-in for the outside binding type Requirement: the base of the placement requirements of a
 * subject (type name and whether it must be met).
 */
package com.vmware.vim.binding.pbm.placement;

import java.io.Serializable;

public class Requirement implements Serializable {

   private static final long serialVersionUID = 1L;

   private String _requirementType;
   private boolean _mandatory;

   public Requirement() {
   }

   public Requirement(String requirementType, boolean mandatory) {
      _requirementType = requirementType;
      _mandatory = mandatory;
   }

   public String getRequirementType() {
      return _requirementType;
   }

   public void setRequirementType(String requirementType) {
      _requirementType = requirementType;
   }

   public boolean isMandatory() {
      return _mandatory;
   }

   public void setMandatory(boolean mandatory) {
      _mandatory = mandatory;
   }
}
