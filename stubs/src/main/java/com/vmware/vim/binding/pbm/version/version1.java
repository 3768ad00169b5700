/*
 * Stand-in for the outside binding version marker version1: names the first version of the
 * profile-based management API for the remote-call runtime.
 */
package com.vmware.vim.binding.pbm.version;

public interface version1 {
}
