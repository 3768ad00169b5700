/*
 * Stand-in for the outside binding class ApplyRecommendationResultImpl: the data object behind
 * ApplyRecommendationResult.
 */
package com.vmware.vim.binding.impl.vim.storageDrs;

import com.vmware.vim.binding.vim.storageDrs.ApplyRecommendationResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ApplyRecommendationResultImpl implements ApplyRecommendationResult {

   private static final long serialVersionUID = 1L;

   private ManagedObjectReference _vm;

   public ApplyRecommendationResultImpl() {
   }

   @Override
   public ManagedObjectReference getVm() {
      return _vm;
   }

   @Override
   public void setVm(ManagedObjectReference vm) {
      _vm = vm;
   }
}
