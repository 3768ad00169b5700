/*
 * Stand-in for the outside binding type ManagedObject: the base of every managed-object interface,
 * served by an adapter server or reached through a client stub.
 */
package com.vmware.vim.binding.vmodl;

public interface ManagedObject {

   ManagedObjectReference _getRef();
}
