/*
 * Stand-in for the outside binding type Policy: one policy of an applied profile and the option
 * chosen for it.
 */
package com.vmware.vim.binding.vim.profile;

import java.io.Serializable;

public interface Policy extends Serializable {

   String getId();

   void setId(String id);

   PolicyOption getPolicyOption();

   void setPolicyOption(PolicyOption policyOption);
}
