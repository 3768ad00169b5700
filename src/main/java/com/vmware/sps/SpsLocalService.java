/*
 * Drives the storage policy service lifecycle from a Spring configuration file. The constructor
 * loads the Spring context. runUpgrade connects to the Query Service and may migrate data. run
 * initializes the capability and profile beans, then starts the poller, the HTTP server and the
 * proxy registration. join and stop wait on or halt those services. The admin connection created
 * by initializeForUpgrade is reused by run for the reverse proxy registration, so runUpgrade or
 * initializeForUpgrade must come before run. Startup failures in the constructor, run and join are
 * logged and rethrown as SpsInitializedException.
 */
package com.vmware.sps;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.qs.PBMQsProvider;
import com.vmware.sps.datastore.StorageCapabilityServiceImpl;
import com.vmware.sps.fault.SpsInitializedException;
import com.vmware.sps.pbm.PBMMetadataFactory;
import com.vmware.sps.pbm.PBMProviderFactory;
import com.vmware.sps.profile.StorageProfileManagerImpl;
import com.vmware.sps.qs.SpsQsPoller;
import com.vmware.sps.qs.SpsQsProvider;
import com.vmware.sps.upgrade.UpgradeISData;
import com.vmware.sps.util.SpringService;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.sps.util.SpsQsConnector;
import com.vmware.sps.util.impl.VpxdConnection;
import com.vmware.vim.sms.policy.PolicyManagerImpl;
import com.vmware.vim.sms.upgrade.UpgradeCheck;
import com.vmware.vim.sms.util.SmsLocalService;
import com.vmware.vim.vmomi.server.http.Server;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Calls the initialization of SPS Service
 */

public class SpsLocalService {
   /**
    * Path of the Spring configuration file handed to SpringService.
    */
   String _xmlFileName;

   private static final Log _logger = LogFactory.getLog(SpsLocalService.class);

   private Server _httpServer;
   private SpringService _springService;
   private SpsQsConnector _spsQsConnector;
   private SpsQsPoller _spsQsPoller;

   private PBMProviderFactory _pbmProviderFactory;

   private PolicyManagerImpl _policyManager;

   /**
    * Either service may be null; runUpgrade and initializeForUpgrade then skip the PBM or SMS
    * steps.
    */
   private final PbmLocalService  _pbmLocalService;
   private final SmsLocalService  _smsLocalService;

   /**
    * Set by initializeForUpgrade and consumed by run when registering the proxy endpoint; null
    * until then.
    */
   private VpxdConnection _adminCxn;

   public SpsLocalService(String xmlFileName, final PbmLocalService pbmLocalService,
         final SmsLocalService smsLocalService) {
      _xmlFileName = xmlFileName;
      _pbmLocalService = pbmLocalService;
      _smsLocalService = smsLocalService;

      initialize();
   }

   /**
    * Wraps any Spring loading failure, so construction fails with SpsInitializedException instead
    * of leaving _springService null.
    */
   private void initialize() {
      try {
         if (_logger.isInfoEnabled()) {
            _logger.info(String.format("Using Spring configuration file: '%1$s'", _xmlFileName));
         }

         _springService = new SpringService(_xmlFileName);

      } catch (Exception e) {
         _logger.error("Storage Policy Service could not be initialized: ", e);

         throw new SpsInitializedException("Storage Policy Service could not be initialized.\n", e);
      }
   }

   /**
    * The capability and profile services are initialized before the poller and HTTP server start.
    * The proxy endpoint is registered last, after the server has been started on the configured
    * port.
    */
   public void run() {
      try {
         ((StorageCapabilityServiceImpl) _springService
               .getBean("storageCapabilityService")).initializeService();
         ((StorageProfileManagerImpl) _springService.getBean("storageProfileManager")).initializeService();

         _spsQsPoller = (SpsQsPoller) _springService.getBean("spsQsPoller");
         _logger.info("Starting SPS Query Service Poller");
         _spsQsPoller.start();

         _logger.info("Starting SPS HTTP Server");
         _httpServer = (Server) _springService.getBean("httpServer");
         _httpServer.start();

         _logger.info("Registering SPS endpoint in vpxd reverse proxy");
         // Uses the _adminCxn that initializeForUpgrade stored; if that was never called, the
         // connection passed here is null.
         final StorageVcRegistration vcReg =
               new StorageVcRegistration(SpsConfiguration.getWebServerPort(), _adminCxn);
         vcReg.checkAndRegisterProxyEndPoint();
      } catch (Exception e) {
         _logger.error("Storage Policy Service could not be initialized: " + e);

         throw new SpsInitializedException("Storage Policy Service could not be initialized.\n", e);
      }
   }

   /**
    * Always performs the Query Service setup. It upgrades only when a PBM service exists, that
    * service reports an upgrade is required, and upgrades are enabled in SpsConfiguration. Unless
    * an exception escapes, it ends by calling UpgradeCheck.setUpgradeComplete whether or not the
    * upgrade ran or succeeded.
    */
   public void runUpgrade() throws Exception {
      initializeForUpgrade();
      final InventoryService inventoryService =
            (InventoryService) _springService.getBean("inventoryService");
      final PBMMetadataFactory metadataFactory =
            (PBMMetadataFactory) _springService.getBean("pbmMetadataFactory");
      if (_pbmLocalService != null && _pbmLocalService.isUpgradeRequired()
            && SpsConfiguration.isUpgradeEnabled()) {
         _logger.info("Beginning SPS upgrade.");
         // Fetching the spsVmodlContext bean makes Spring create it before upgrade data is read;
         // the returned bean itself is not used.
         _springService.getBean("spsVmodlContext");
         final UpgradeISData upgradeISData = new UpgradeISData(inventoryService,
               _pbmLocalService.getProfileManager(), metadataFactory);
         if (upgradeISData.upgrade()) {
            // On success a Query Service provider entry sets isUpgradeRequired to false. On
            // failure nothing is recorded, so the upgrade is attempted again on the next start.
            final PBMQsProvider upgradeProvider = new PBMQsProvider("Upgrade", true);
            upgradeProvider.addContent("isUpgradeRequired", "Upgrade",
                 "false");
            _logger.info("SPS upgrade completed successfully.");
         } else {
            _logger.info("SPS upgrade failed. SPS will retry again after a restart.");
         }
      } else {
         _logger.info("Not running SPS upgrade.");
      }
      UpgradeCheck.setUpgradeComplete();
   }

   /**
    * Connects to the Query Service and keeps the returned admin connection for later proxy
    * registration, then registers the SPS provider. It picks up the policy manager and the PBM
    * provider factory only for the services that are present.
    */
   public VpxdConnection initializeForUpgrade() throws Exception {
      _spsQsConnector = (SpsQsConnector) _springService.getBean("spsQsConnector");
      _adminCxn = _spsQsConnector.connect();
      _logger.info("Registering SPS to Query Service");
      SpsQsProvider.register();

      if (_smsLocalService != null) {
         _policyManager = _smsLocalService.getPolicyManager();
      }
      if (_pbmLocalService != null) {
         _pbmProviderFactory =
               (PBMProviderFactory) _springService.getBean("pbmProviderFactory");
      }
      return _adminCxn;
   }

   /**
    * Blocks on the HTTP server, so run must have started it first; any failure is rethrown as
    * SpsInitializedException.
    */
   public void join() {
      try {
         _httpServer.join();
      } catch (Exception e) {
         _logger.error("join failed: " + e);

         throw new SpsInitializedException("Storage Policy Service could not be initialized.\n", e);
      }
   }

   /**
    * Stops the HTTP server before the poller; both fields are set only by run.
    */
   public void stop() throws Exception {
      _httpServer.stop();
      _spsQsPoller.stop();
   }

}
