/*
 * Stand-in for the outside binding class PolicyImpl: the data object behind Policy.
 */
package com.vmware.vim.binding.impl.vim.profile;

import com.vmware.vim.binding.vim.profile.Policy;
import com.vmware.vim.binding.vim.profile.PolicyOption;

public class PolicyImpl implements Policy {

   private static final long serialVersionUID = 1L;

   private String _id;
   private PolicyOption _policyOption;

   public PolicyImpl() {
   }

   @Override
   public String getId() {
      return _id;
   }

   @Override
   public void setId(String id) {
      _id = id;
   }

   @Override
   public PolicyOption getPolicyOption() {
      return _policyOption;
   }

   @Override
   public void setPolicyOption(PolicyOption policyOption) {
      _policyOption = policyOption;
   }
}
