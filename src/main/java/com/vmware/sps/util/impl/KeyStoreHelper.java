/*
 * Loads the vCenter key store in PKCS12 format when constructed, using the path and password read
 * from SpsConfiguration. It hands that store out along with the configured SPS and vCenter
 * passwords, two fixed key aliases and a fixed relative trust store path. Any failure while
 * reading configuration or loading the store is logged and rethrown as a RuntimeException, so a
 * constructed instance always holds a loaded vCenter store.
 */
package com.vmware.sps.util.impl;

import com.vmware.sps.util.SpsConfiguration;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KeyStoreHelper
{
   private static Log log = LogFactory.getLog(KeyStoreHelper.class);

   private final String TRUSTSTORE_PATH = ".truststore";
   private final String SPS_TRUSTSTORE_PASSWORD;
   private final String SPS_KEYSTORE_PASSWORD;
   private final String VC_KEYSTORE_PASSWORD;
   private final String VC_KEY_ALIAS = "rui";
   private final String SPS_KEY_ALIAS = "SPS";

   private String vcKeyStorePath = null;
   private KeyStore vcKeyStore = null;
   private KeyStore spsKeyStore = null;
   private KeyStore trustStore = null;

   public KeyStoreHelper()
   {
      try
      {
         SPS_TRUSTSTORE_PASSWORD = SpsConfiguration.getSpsTrustStorePassword();

         SPS_KEYSTORE_PASSWORD = SpsConfiguration.getSpsKeyStorePassword();

         VC_KEYSTORE_PASSWORD = SpsConfiguration.getVcKeyStorePassword();
         vcKeyStorePath = SpsConfiguration.getVcKeyStorePath();
         // The file must be PKCS12; a store in another format or a wrong password makes load
         // throw, which the catch below turns into a RuntimeException.
         vcKeyStore = KeyStore.getInstance("PKCS12");
         // try-with-resources closes the file stream even when load throws.
         try (FileInputStream in = new FileInputStream(vcKeyStorePath))
         {
            vcKeyStore.load(in, VC_KEYSTORE_PASSWORD.toCharArray());
         }
      }
      catch (Exception e)
      {
         log.error("Exception initializing KeyStoreHelper", e);
         throw new RuntimeException(e);
      }
   }

   public String getVcKeyStorePassword()
   {
      return VC_KEYSTORE_PASSWORD;
   }

   public String getSpsKeyStorePassword()
   {
      return SPS_KEYSTORE_PASSWORD;
   }

   public String getVcKeyAlias()
   {
      return VC_KEY_ALIAS;
   }

   public String getSpsKeyAlias()
   {
      return SPS_KEY_ALIAS;
   }

   public String getVcKeyStorePath()
   {
      return vcKeyStorePath;
   }

   public String getTrustStorePath()
   {
      return TRUSTSTORE_PATH;
   }

   public String getSpsTrustStorePassword()
   {
      return SPS_TRUSTSTORE_PASSWORD;
   }

   public KeyStore getVcKeyStore()
   {
      return vcKeyStore;
   }

   public KeyStore getSmsKeyStore()
   {
      return spsKeyStore;
   }

   public KeyStore getTrustStore()
   {
      return trustStore;
   }

   public Certificate getSelfCertificate()
   {
      try
      {
         // KeyStore.getCertificate returns null for an unknown alias, and any exception raised
         // here is also turned into null, so callers must check the result.
         return spsKeyStore.getCertificate(SPS_KEY_ALIAS);
      }
      catch (Exception e)
      {
         return null;
      }
   }
}
