/*
 * Stand-in for the outside binding type ServiceInstance: the root managed object of the inventory
 * server, which hands out the references to its services.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ServiceInstance extends ManagedObject {

   ServiceInstanceContent retrieveContent();

   InternalServiceInstanceContent retrieveInternalContent();
}
