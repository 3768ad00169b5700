/*
 * Stand-in for the outside binding type PlacementSubject: the object to be placed (for example a
 * virtual machine home or disk), named by type and id.
 */
package com.vmware.vim.binding.pbm.placement;

import java.io.Serializable;

public class PlacementSubject implements Serializable {

   private static final long serialVersionUID = 1L;

   private String _subjectType;
   private String _subjectId;

   public PlacementSubject() {
   }

   public String getSubjectType() {
      return _subjectType;
   }

   public void setSubjectType(String subjectType) {
      _subjectType = subjectType;
   }

   public String getSubjectId() {
      return _subjectId;
   }

   public void setSubjectId(String subjectId) {
      _subjectId = subjectId;
   }
}
