/*
 * Stand-in for the outside binding type AssociationMetadata: which entity type and which profile
 * type a compliance provider can associate.
 */
package com.vmware.vim.binding.pbm.association;

import java.io.Serializable;

public class AssociationMetadata implements Serializable {

   private static final long serialVersionUID = 1L;

   private String _associableEntityType;
   private String _associableProfileType;

   public AssociationMetadata() {
   }

   public String getAssociableEntityType() {
      return _associableEntityType;
   }

   public void setAssociableEntityType(String associableEntityType) {
      _associableEntityType = associableEntityType;
   }

   public String getAssociableProfileType() {
      return _associableProfileType;
   }

   public void setAssociableProfileType(String associableProfileType) {
      _associableProfileType = associableProfileType;
   }
}
