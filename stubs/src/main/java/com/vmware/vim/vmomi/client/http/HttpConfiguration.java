/*
 * Stand-in for the outside remote-call runtime's HttpConfiguration: how a client reaches an HTTPS
 * server (its own key, the check of the server certificate).
 */
package com.vmware.vim.vmomi.client.http;

import java.security.KeyStore;

public interface HttpConfiguration {

   /** The key store whose key the client presents to HTTPS servers. */
   void setKeyStore(KeyStore keyStore);

   KeyStore getKeyStore();

   /** Password and alias of the key to present; never null. */
   KeyStoreConfig getKeyStoreConfig();

   /** Checks the server certificate in place of the JDK trust store and host-name check. */
   void setThumbprintVerifier(ThumbprintVerifier thumbprintVerifier);

   ThumbprintVerifier getThumbprintVerifier();

   /** Ends the configuration: no call is carried out with it afterwards. */
   void shutdown();

   boolean isShutdown();

   /** Which key of the key store to present. */
   class KeyStoreConfig {

      private String _keyPassword;
      private String _keyAlias;

      public String getKeyPassword() {
         return _keyPassword;
      }

      public void setKeyPassword(String keyPassword) {
         _keyPassword = keyPassword;
      }

      public String getKeyAlias() {
         return _keyAlias;
      }

      /** When unset, any key of the store may be presented. */
      public void setKeyAlias(String keyAlias) {
         _keyAlias = keyAlias;
      }
   }
}
