/*
 * Stand-in for the outside binding interface Provider: the base of the provider objects (profile,
 * association, compliance and placement providers) registered with the profile-based management
 * service, which calls them back.
 */
package com.vmware.vim.binding.pbm.provider;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface Provider extends ManagedObject {
}
