/*
 * Stand-in for the outside binding type PolicyStatus: one violated policy of a compliance result,
 * with the capability value the profile expects.
 */
package com.vmware.vim.binding.pbm.compliance;

import com.vmware.vim.binding.pbm.capability.CapabilityInstance;

import java.io.Serializable;

public class PolicyStatus implements Serializable {

   private static final long serialVersionUID = 1L;

   private CapabilityInstance _expectedValue;

   public PolicyStatus() {
   }

   public CapabilityInstance getExpectedValue() {
      return _expectedValue;
   }

   public void setExpectedValue(CapabilityInstance expectedValue) {
      _expectedValue = expectedValue;
   }
}
