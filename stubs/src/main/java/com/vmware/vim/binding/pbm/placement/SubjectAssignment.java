/*
 * Stand-in for the outside binding type SubjectAssignment: one placement subject assigned to a
 * hub.
 */
package com.vmware.vim.binding.pbm.placement;

import java.io.Serializable;

public class SubjectAssignment implements Serializable {

   private static final long serialVersionUID = 1L;

   private PlacementSubject _subject;
   private PlacementHub _hub;

   public SubjectAssignment() {
   }

   public SubjectAssignment(PlacementSubject subject, PlacementHub hub) {
      _subject = subject;
      _hub = hub;
   }

   public PlacementSubject getSubject() {
      return _subject;
   }

   public void setSubject(PlacementSubject subject) {
      _subject = subject;
   }

   public PlacementHub getHub() {
      return _hub;
   }

   public void setHub(PlacementHub hub) {
      _hub = hub;
   }
}
