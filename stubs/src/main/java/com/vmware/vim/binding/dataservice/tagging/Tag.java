/*
 * Stand-in for the outside binding type Tag: a tag of the query service, in one category.
 */
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface Tag extends ManagedObject {

   TagInfo getInfo();

   void getInfo(Future<? super TagInfo> result);

   void getCategory(Future<? super ManagedObjectReference> result);
}
