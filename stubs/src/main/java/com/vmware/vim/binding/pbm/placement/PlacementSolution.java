/*
 * Stand-in for the outside binding type PlacementSolution: one way to place every subject, as
 * subject assignments, with the warnings found.
 */
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.vmodl.MethodFault;

import java.io.Serializable;

public class PlacementSolution implements Serializable {

   private static final long serialVersionUID = 1L;

   private SubjectAssignment[] _subjectAssignment;
   private MethodFault[] _warning;

   public PlacementSolution() {
   }

   public PlacementSolution(SubjectAssignment[] subjectAssignment, MethodFault[] warning) {
      _subjectAssignment = subjectAssignment;
      _warning = warning;
   }

   public SubjectAssignment[] getSubjectAssignment() {
      return _subjectAssignment;
   }

   public void setSubjectAssignment(SubjectAssignment[] subjectAssignment) {
      _subjectAssignment = subjectAssignment;
   }

   public MethodFault[] getWarning() {
      return _warning;
   }

   public void setWarning(MethodFault[] warning) {
      _warning = warning;
   }
}
