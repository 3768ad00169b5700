/*
 * Stand-in for the outside binding class PolicyOptionImpl: the data object behind PolicyOption.
 */
package com.vmware.vim.binding.impl.vim.profile;

import com.vmware.vim.binding.vim.profile.PolicyOption;
import com.vmware.vim.binding.vmodl.KeyAnyValue;

public class PolicyOptionImpl implements PolicyOption {

   private static final long serialVersionUID = 1L;

   private String _id;
   private KeyAnyValue[] _parameter;

   public PolicyOptionImpl() {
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
   public KeyAnyValue[] getParameter() {
      return _parameter;
   }

   @Override
   public void setParameter(KeyAnyValue[] parameter) {
      _parameter = parameter;
   }
}
