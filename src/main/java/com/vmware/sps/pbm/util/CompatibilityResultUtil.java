/*
 * Appends new method faults to a compatibility result's error list or its warning list, chosen by
 * the boolean flag. Faults already present stay ahead of the new ones, and the combined array is
 * written back through the matching setter.
 */
package com.vmware.sps.pbm.util;

import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.vmodl.MethodFault;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CompatibilityResultUtil {
   public static void appendCompatibilityFaults(CompatibilityResult compResult,
                                                MethodFault[] faults, boolean error) {
      MethodFault[] compFaults = null;
      MethodFault[] allFaults = faults;

      if (error) {
         compFaults = compResult.getError();
      } else {
         compFaults = compResult.getWarning();
      }
      // When the result has no faults of that kind yet, the passed array itself is stored rather
      // than merged into a new list.
      if ((compFaults != null) && (compFaults.length != 0)) {
         List<MethodFault> compFaultsList = new ArrayList<MethodFault>();
         compFaultsList.addAll(Arrays.asList(compFaults));
         compFaultsList.addAll(Arrays.asList(faults));
         allFaults = compFaultsList.toArray(
                                                               new MethodFault[compFaultsList.size()]);
      }
      if (error) {
         compResult.setError(allFaults);
      } else {
         compResult.setWarning(allFaults);
      }
   }
}
