/*
 * Stand-in for the outside binding type SystemLabelCapability: a label capability reported by a
 * storage provider.
 */
package com.vmware.vim.binding.sps.datastore;

public interface SystemLabelCapability extends StorageLabelCapability {
}
