/*
 * Stand-in for the outside binding type StorageProfileServer: the managed object that tells
 * clients the GUID of the storage-policy server.
 */
package com.vmware.vim.binding.sps;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface StorageProfileServer extends ManagedObject {

   void queryServerGuid(Future<String> result);

   void getServerGuid(Future<String> result);
}
