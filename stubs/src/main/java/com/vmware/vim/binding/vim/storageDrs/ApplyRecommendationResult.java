/*
 * Stand-in for the outside binding type ApplyRecommendationResult: the result of a storage
 * placement task, naming the virtual machine it produced.
 */
package com.vmware.vim.binding.vim.storageDrs;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.Serializable;

public interface ApplyRecommendationResult extends Serializable {

   ManagedObjectReference getVm();

   void setVm(ManagedObjectReference vm);
}
