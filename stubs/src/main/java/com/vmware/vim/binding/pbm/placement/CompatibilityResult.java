/*
 * Stand-in for the outside binding type CompatibilityResult: whether a hub matches a profile, as
 * the faults that rule it out (errors) and warnings. Callers hand the fault lists in typed as
 * Exception[] and read them back as MethodFault[]; the arrays are kept as given.
 */
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.vmodl.MethodFault;

import java.io.Serializable;

public class CompatibilityResult implements Serializable {

   private static final long serialVersionUID = 1L;

   private PlacementHub _hub;
   private MethodFault[] _error;
   private MethodFault[] _warning;

   public CompatibilityResult() {
   }

   public CompatibilityResult(PlacementHub hub, MethodFault[] error, MethodFault[] warning) {
      _hub = hub;
      _error = error;
      _warning = warning;
   }

   public PlacementHub getHub() {
      return _hub;
   }

   public void setHub(PlacementHub hub) {
      _hub = hub;
   }

   public MethodFault[] getError() {
      return _error;
   }

   public void setError(Exception[] error) {
      _error = (MethodFault[]) error;
   }

   public MethodFault[] getWarning() {
      return _warning;
   }

   public void setWarning(Exception[] warning) {
      _warning = (MethodFault[]) warning;
   }
}
