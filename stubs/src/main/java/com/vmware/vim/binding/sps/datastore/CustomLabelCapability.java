/*
 * Stand-in for the outside binding type CustomLabelCapability: a label capability made by a user,
 * whose description can be changed.
 */
package com.vmware.vim.binding.sps.datastore;

import com.vmware.vim.vmomi.core.Future;

public interface CustomLabelCapability extends StorageLabelCapability {

   void updateDescription(String description, Future<Void> result);
}
