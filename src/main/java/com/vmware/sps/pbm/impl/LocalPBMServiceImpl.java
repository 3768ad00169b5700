/*
 * Reaches the in-process PBM service through the PbmLocalService singleton. It hands out that
 * service's capability metadata manager and profile manager and registers providers with it. The
 * two getters log any failure and return null, so callers must check for null; registration
 * instead logs the failure and rethrows it.
 */
package com.vmware.sps.pbm.impl;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.sps.pbm.PBMService;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadataManager;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.provider.Provider;
import com.vmware.vim.binding.pbm.provider.ProviderInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Local implementation of the PBMService, backed by the local PBM service.
 */
public class LocalPBMServiceImpl implements PBMService {
   private static Log _logger = LogFactory.getLog(LocalPBMServiceImpl.class);

   @Override
   public CapabilityMetadataManager getCapabilityMetadataManager() {
      try {
         // Resolves the manager reference from the service-instance content to the live managed
         // object. A failing cast is caught like any other error and gives null.
         return (CapabilityMetadataManager)PbmLocalService.getManagedObject(PbmLocalService
                  .getInstance().getPbmServiceInstanceContent()
                  .getCapabilityMetadataManager());
      } catch (Exception ex) {
         _logger.error("Failed to retrieve PBM CapabilityMetadataManager: ", ex);
         return null;
      }
   }

   @Override
   public ProfileManager getProfileManager() {
      try {
         return (ProfileManager)PbmLocalService.getManagedObject(PbmLocalService
                  .getInstance().getPbmServiceInstanceContent().getProfileManager());
      } catch (Exception ex) {
         _logger.error("Failed to retrieve PBM ProfileManager: ", ex);
         return null;
      }
   }

   @Override
   public void registerProvider(final ProviderInfo providerInfo, final Provider provider)
         throws PBMFault {
      try {
         PbmLocalService.getInstance().registerLocalProvider(providerInfo, provider);
         // Reached only when registration returns without throwing, so this message confirms a
         // completed registration.
         _logger.info("Successfully registered provider: " + providerInfo.getUniqueId());
      } catch (Exception e) {
         _logger.error("Failed to register provider " + providerInfo.getUniqueId()
               + " into PBM:", e);
         // Every failure propagates to the caller, so a provider is never taken as registered
         // when it is not.
         if (e instanceof PBMFault) {
            throw (PBMFault)e;
         }
         throw e;
      }
   }
}
