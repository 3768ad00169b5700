/*
 * Stand-in for the outside binding type TagManager: the query service's managed object that keeps
 * tag categories and attaches tags to objects.
 */
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.dataservice.fault.URINotFoundFault;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;

public interface TagManager extends ManagedObject {

   ManagedObjectReference createCategory(CategoryInfo info) throws AlreadyExistsFault;

   ManagedObjectReference[] enumerateCategories();

   ManagedObjectReference[] queryTagsByCategory(ManagedObjectReference category);

   void attachTagsToObject(URI object, ManagedObjectReference[] tag);

   ManagedObjectReference[] queryAttachedTags(URI object) throws URINotFoundFault;
}
