/*
 * Stand-in for the outside binding type CapacityRequirement: a placement requirement for free
 * space, in megabytes.
 */
package com.vmware.vim.binding.pbm.placement;

public class CapacityRequirement extends Requirement {

   private static final long serialVersionUID = 1L;

   private long _capacityInMB;

   public CapacityRequirement() {
   }

   public long getCapacityInMB() {
      return _capacityInMB;
   }

   public void setCapacityInMB(long capacityInMB) {
      _capacityInMB = capacityInMB;
   }
}
