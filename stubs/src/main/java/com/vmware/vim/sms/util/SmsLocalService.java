/*
 * Stand-in for the outside storage monitoring container, hosted in this process. It offers its
 * policy manager in process and keeps its own client of the query service, where the
 * storage-provider documents are; it serves no port of its own.
 */
package com.vmware.vim.sms.util;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.qs.QsConnection;
import com.vmware.vim.sms.policy.PolicyManagerImpl;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Settings come from the properties file that the system property sms.config names (a file path,
 * else a class path resource): the query-service client settings sms.qsUrl, sms.qsExtensionKey,
 * sms.qsKeyStorePath, sms.qsKeyStorePassword and sms.qsCertFile (see {@link QsConnection}).
 */
public class SmsLocalService {

   public static final String CONFIG_PROPERTY = "sms.config";

   private static Log _logger = LogFactory.getLog(SmsLocalService.class);

   private static final String SETTINGS_PREFIX = "sms.";

   private static SmsLocalService _instance;

   private final QsConnection _qsConnection;
   private final PolicyManagerImpl _policyManager;

   private SmsLocalService(Properties settings) {
      _qsConnection = new QsConnection(settings, SETTINGS_PREFIX);
      _policyManager = new PolicyManagerImpl(_qsConnection);
      _logger.info("SMS container set up with " + settings.size() + " settings");
   }

   /**
    * @return the container, set up from its settings on first use
    */
   public static synchronized SmsLocalService getInstance() {
      if (_instance == null) {
         _instance = new SmsLocalService(PbmLocalService.loadSettings(CONFIG_PROPERTY));
      }
      return _instance;
   }

   public PolicyManagerImpl getPolicyManager() {
      return _policyManager;
   }

   /**
    * @return the container's client of the query service
    */
   public QsConnection getQsConnection() {
      return _qsConnection;
   }

   /**
    * The container has nothing to serve: its policy manager is only used in process.
    */
   public void run() {
      _logger.info("SMS container running; its policy manager is used in process");
   }

   /**
    * Returns at once, as run() starts no server to wait for.
    */
   public void join() {
   }
}
