/*
 * Stand-in for the outside binding enum ResourceTypeEnum: the resource kinds a profile can apply to.
 */
package com.vmware.vim.binding.pbm.profile;

public enum ResourceTypeEnum {
   STORAGE
}
