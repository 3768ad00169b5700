package com.vmware.sps.pbm;

import com.vmware.sps.fault.QsQueryException;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;

/**
 * Keeps the capability profiles of the storage providers.
 */
public interface PBMProfileFactory {

   /**
    * Builds the profiles of a provider.
    *
    * @param providerId the provider
    * @param version its VASA version
    * @param update true to drop the profiles the provider had before
    */
   void addProvider(String providerId, String version, boolean update) throws QsQueryException;

   /**
    * Drops the profiles of a provider.
    */
   void removeProvider(String providerId);

   /**
    * @return the profiles of the provider, or null when it has none
    */
   CapabilityBasedProfile[] getProfiles(String providerId);

   /**
    * @return the profile of the given id, or null when it is unknown
    */
   CapabilityBasedProfile getProfile(String id);

   /**
    * @return true when the profile comes from a provider of the first VASA version
    */
   boolean isLegacyProfile(ProfileId profileId);
}
