/*
 * Stand-in for the outside storage monitoring container, hosted in this process. It offers its
 * policy manager in process; it serves no port of its own.
 */
package com.vmware.vim.sms.util;

import com.vmware.vim.sms.policy.PolicyManagerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Settings come from the properties file that the system property sms.config names (a file path,
 * else a class path resource); it must be readable, and no key of it is used yet.
 */
public class SmsLocalService {

   public static final String CONFIG_PROPERTY = "sms.config";

   private static Log _logger = LogFactory.getLog(SmsLocalService.class);

   private static SmsLocalService _instance;

   private final PolicyManagerImpl _policyManager = new PolicyManagerImpl();

   private SmsLocalService(Properties settings) {
      _logger.info("SMS container set up with " + settings.size() + " settings");
   }

   /**
    * @return the container, set up from its settings on first use
    */
   public static synchronized SmsLocalService getInstance() {
      if (_instance == null) {
         _instance = new SmsLocalService(loadSettings());
      }
      return _instance;
   }

   public PolicyManagerImpl getPolicyManager() {
      return _policyManager;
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

   private static Properties loadSettings() {
      String name = System.getProperty(CONFIG_PROPERTY);
      if (name == null || name.isEmpty()) {
         throw new IllegalStateException("System property " + CONFIG_PROPERTY
               + " names no settings file");
      }
      Properties settings = new Properties();
      try (InputStream in = open(name)) {
         settings.load(in);
      } catch (IOException e) {
         throw new IllegalStateException("Cannot read SMS settings " + name, e);
      }
      return settings;
   }

   private static InputStream open(String name) throws IOException {
      File file = new File(name);
      if (file.isFile()) {
         return new FileInputStream(file);
      }
      InputStream in = SmsLocalService.class.getClassLoader().getResourceAsStream(name);
      if (in == null) {
         throw new FileNotFoundException(name);
      }
      return in;
   }
}
