package com.vmware.sps.pbm;

import com.vmware.vim.binding.pbm.capability.CapabilityMetadataManager;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.provider.Provider;
import com.vmware.vim.binding.pbm.provider.ProviderInfo;

/**
 * Access to the policy-based management service running in this process.
 */
public interface PBMService {

   /**
    * @return the capability metadata manager, or null when it cannot be reached
    */
   CapabilityMetadataManager getCapabilityMetadataManager();

   /**
    * @return the profile manager, or null when it cannot be reached
    */
   ProfileManager getProfileManager();

   /**
    * Registers a provider with the policy-based management service.
    */
   void registerProvider(ProviderInfo providerInfo, Provider provider) throws PBMFault;
}
