/*
 * Stand-in for the outside binding type CapabilityConstraints: the base of the constraints a
 * capability based profile holds.
 */
package com.vmware.vim.binding.pbm.profile;

import java.io.Serializable;

public class CapabilityConstraints implements Serializable {

   private static final long serialVersionUID = 1L;

   public CapabilityConstraints() {
   }
}
