/*
 * Imports an X.509 certificate file into a JKS trust store under the given alias. It loads the
 * store with a fixed password, adds the entry, and writes the whole store back to the same path.
 */
package com.vmware.sps.extension;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class includes some helper methods for certificate operations.
 * 
 */
public class CertTool {
   private static Log log = LogFactory.getLog(CertTool.class);

   private static String DEFAULT_KEYSTORE_PASSWD = "<KEYSTORE_PASSWORD>";

   /**
    * Adds a certificate as a trusted entry in the JKS store.
    */
   public static void addTrustedCertificateToStore(String alias,
         String certificatePath, String trustedStorePath) throws Exception {

      KeyStore keyStore = KeyStore.getInstance("JKS");
      // A missing store file throws out of the method, while a file that ends early raises
      // EOFException, and the store then starts out empty.
      try (FileInputStream in = new FileInputStream(trustedStorePath)) {
         keyStore.load(in, DEFAULT_KEYSTORE_PASSWD.toCharArray());
      } catch (EOFException eof) {
         keyStore.load(null, null);
      }

      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      Certificate certificate;
      try (FileInputStream in = new FileInputStream(certificatePath)) {
         certificate = cf.generateCertificate(in);
      }
      // An existing trusted-certificate entry with this alias is overwritten.
      keyStore.setCertificateEntry(alias, certificate);
      // The store is written only after the certificate has been parsed, so an unreadable
      // certificate file leaves the store file unchanged.
      try (FileOutputStream out = new FileOutputStream(trustedStorePath)) {
         keyStore.store(out, DEFAULT_KEYSTORE_PASSWD.toCharArray());
      }
   }
}
