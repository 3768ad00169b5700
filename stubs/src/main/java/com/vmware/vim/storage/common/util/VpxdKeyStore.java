/*
 * Stand-in for the outside class com.vmware.vim.storage.common.util.VpxdKeyStore: loads the
 * PKCS12 key store with the client key for the inventory server and that server's certificate.
 */
package com.vmware.vim.storage.common.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * The client key store and the server certificate for connections to the inventory server.
 */
public class VpxdKeyStore {

   private final KeyStore _keyStore;
   private final String _keyStorePassword;
   private final String _keyAlias;
   private final X509Certificate _certificate;

   private VpxdKeyStore(KeyStore keyStore, String keyStorePassword, String keyAlias,
                        X509Certificate certificate) {
      _keyStore = keyStore;
      _keyStorePassword = keyStorePassword;
      _keyAlias = keyAlias;
      _certificate = certificate;
   }

   /**
    * Loads the key store and the certificate.
    *
    * @param keyStorePath PKCS12 file holding one private key entry
    * @param certFile X.509 certificate file (PEM or DER)
    * @param password password of the key store and of its key
    * @throws IllegalStateException when either file cannot be read, or the store holds no key
    */
   public static VpxdKeyStore getInstance(String keyStorePath, String certFile, String password) {
      try {
         KeyStore keyStore = KeyStore.getInstance("PKCS12");
         try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password == null ? null : password.toCharArray());
         }
         String keyAlias = null;
         Enumeration<String> aliases = keyStore.aliases();
         while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias)) {
               if (keyAlias != null) {
                  throw new IllegalStateException("More than one key in " + keyStorePath);
               }
               keyAlias = alias;
            }
         }
         if (keyAlias == null) {
            throw new IllegalStateException("No key in " + keyStorePath);
         }
         X509Certificate certificate;
         try (InputStream in = new FileInputStream(certFile)) {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                  .generateCertificate(in);
         }
         return new VpxdKeyStore(keyStore, password, keyAlias, certificate);
      } catch (IllegalStateException e) {
         throw e;
      } catch (Exception e) {
         throw new IllegalStateException("Failed to load key store " + keyStorePath
               + " or certificate " + certFile, e);
      }
   }

   public KeyStore getKeyStore() {
      return _keyStore;
   }

   public String getKeyStorePassword() {
      return _keyStorePassword;
   }

   /**
    * @return the alias of the single key in the store
    */
   public String getKeyAlias() {
      return _keyAlias;
   }

   /**
    * @return the inventory server's certificate
    */
   public X509Certificate getCertificate() {
      return _certificate;
   }
}
