/*
 * Stand-in for the outside binding type version1: names the first version of the storage-policy
 * binding, for the runtime's version map and clients.
 */
package com.vmware.vim.binding.sps.version;

public interface version1 {
}
