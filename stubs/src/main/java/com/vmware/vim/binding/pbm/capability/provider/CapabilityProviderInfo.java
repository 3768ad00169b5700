/*
 * Stand-in for the outside binding type CapabilityProviderInfo: the provider under which capability
 * metadata is registered.
 */
package com.vmware.vim.binding.pbm.capability.provider;

import java.io.Serializable;

public class CapabilityProviderInfo implements Serializable {

   private static final long serialVersionUID = 1L;

   private String _providerUuid;

   public CapabilityProviderInfo() {
   }

   public CapabilityProviderInfo(String providerUuid) {
      _providerUuid = providerUuid;
   }

   public String getProviderUuid() {
      return _providerUuid;
   }

   public void setProviderUuid(String providerUuid) {
      _providerUuid = providerUuid;
   }
}
