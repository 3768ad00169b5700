/*
 * Stand-in for the outside binding type ApplyProfile: the settings a profile applies, as a list of
 * policies.
 */
package com.vmware.vim.binding.vim.profile;

import java.io.Serializable;

public interface ApplyProfile extends Serializable {

   boolean isEnabled();

   void setEnabled(boolean enabled);

   String getProfileTypeName();

   void setProfileTypeName(String profileTypeName);

   Policy[] getPolicy();

   void setPolicy(Policy[] policy);
}
