/*
 * Starts the process by loading the optional PBM and SMS services from system properties and then
 * building the required SPS service. It runs the SPS upgrade, runs each service that is present,
 * and joins them in turn. The upgrade finishes before any service is run, and because SPS is
 * joined first the main thread waits on the SPS HTTP server before the others.
 */
package com.vmware.sps;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.sps.fault.SpsInitializedException;
import com.vmware.vim.sms.util.SmsLocalService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StorageMain {

   private static final Log _logger = LogFactory.getLog(StorageMain.class);

   private static PbmLocalService _pbmLocalService;
   private static SmsLocalService _smsLocalService;
   private static SpsLocalService _spsLocalService;

   public static void main(String[] args) throws Exception {
      loadPbmService();
      loadSmsService();
      loadSpsService();
      // Called ahead of the null checks below; loadSpsService either sets _spsLocalService or
      // throws, so it cannot be null here.
      _spsLocalService.runUpgrade();
      if (_pbmLocalService != null) {
         _pbmLocalService.run();
      }
      if (_smsLocalService != null) {
         _smsLocalService.run();
      }
      if (_spsLocalService != null) {
         _spsLocalService.run();
      }
      if (_spsLocalService != null) {
         _spsLocalService.join();
      }
      if (_pbmLocalService != null) {
         _pbmLocalService.join();
      }
      if (_smsLocalService != null) {
         _smsLocalService.join();
      }
   }

   private static void loadSmsService() {
      final String smsConfigFile = System.getProperty("sms.config");
      // An empty sms.config counts as missing; the SMS service is then skipped and stays null.
      final boolean start = (smsConfigFile != null && !smsConfigFile.isEmpty());
      if (start) {
         _logger.info("Starting SMS container using config file: " + smsConfigFile);
         _smsLocalService = SmsLocalService.getInstance();
      } else {
         _logger.error("Don't start SMS container as config file is missing.");
      }
   }

   private static void loadPbmService() throws Exception {
      final String pbmConfigFile = System.getProperty("pbm.config");
      final boolean start = (pbmConfigFile != null && !pbmConfigFile.isEmpty());
      if (start) {
         _logger.info("Starting PBM container using config file: " + pbmConfigFile);
         _pbmLocalService = PbmLocalService.getInstance();
      } else {
         _logger.error("Don't start PBM container as config file is missing.");
      }
   }

   private static void loadSpsService() throws Exception {
      final String xmlFileName = System.getProperty("xml.config");

      // Unlike PBM and SMS, a missing xml.config is fatal; an empty value is not rejected here.
      if (xmlFileName == null) {
         _logger.error("xmlFileName is null");
         throw new SpsInitializedException("Missing value of xml.config system property.");
      }
      _logger.info("Starting SPBM container using config file: " + xmlFileName);
      _spsLocalService = new SpsLocalService(xmlFileName, _pbmLocalService, _smsLocalService);
   }

}
