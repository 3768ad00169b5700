/*
 * Stand-in for the outside binding type Category: a tag category of the query service, which
 * makes its tags.
 */
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface Category extends ManagedObject {

   CategoryInfo getInfo();

   void getInfo(Future<? super CategoryInfo> result);

   ManagedObjectReference createTag(TagInfo info) throws AlreadyExistsFault;
}
