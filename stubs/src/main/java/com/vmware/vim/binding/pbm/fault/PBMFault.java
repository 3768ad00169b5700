/*
 * Stand-in for the outside binding fault PBMFault: the base of the faults of the profile-based
 * management API.
 */
package com.vmware.vim.binding.pbm.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class PBMFault extends MethodFault {

   private static final long serialVersionUID = 1L;

   public PBMFault() {
   }
}
