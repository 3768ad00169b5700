/*
 * Stand-in for the outside binding type SubjectRequirement: the requirements of one placement
 * subject.
 */
package com.vmware.vim.binding.pbm.placement;

import java.io.Serializable;

public class SubjectRequirement implements Serializable {

   private static final long serialVersionUID = 1L;

   private PlacementSubject _subject;
   private Requirement[] _requirement;

   public SubjectRequirement() {
   }

   public SubjectRequirement(PlacementSubject subject, Requirement[] requirement) {
      _subject = subject;
      _requirement = requirement;
   }

   public PlacementSubject getSubject() {
      return _subject;
   }

   public void setSubject(PlacementSubject subject) {
      _subject = subject;
   }

   public Requirement[] getRequirement() {
      return _requirement;
   }

   public void setRequirement(Requirement[] requirement) {
      _requirement = requirement;
   }
}
