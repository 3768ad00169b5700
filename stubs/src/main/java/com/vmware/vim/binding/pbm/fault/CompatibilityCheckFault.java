/*
 * Stand-in for the outside binding fault CompatibilityCheckFault: a hub does not satisfy a
 * profile.
 */
package com.vmware.vim.binding.pbm.fault;

import com.vmware.vim.binding.pbm.placement.PlacementHub;

public class CompatibilityCheckFault extends PBMFault {

   private static final long serialVersionUID = 1L;

   private PlacementHub _hub;

   public CompatibilityCheckFault() {
   }

   public CompatibilityCheckFault(PlacementHub hub) {
      _hub = hub;
   }

   public PlacementHub getHub() {
      return _hub;
   }

   public void setHub(PlacementHub hub) {
      _hub = hub;
   }
}
