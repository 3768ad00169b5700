/*
 * Stand-in for the outside remote-call runtime's HttpConfigurationImpl: the plain holder of an
 * HttpConfiguration.
 */
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.KeyStore;

public class HttpConfigurationImpl implements HttpConfiguration {

   private final KeyStoreConfig _keyStoreConfig = new KeyStoreConfig();
   private volatile KeyStore _keyStore;
   private volatile ThumbprintVerifier _thumbprintVerifier;
   private volatile boolean _shutdown;

   public HttpConfigurationImpl() {
   }

   @Override
   public void setKeyStore(KeyStore keyStore) {
      _keyStore = keyStore;
   }

   @Override
   public KeyStore getKeyStore() {
      return _keyStore;
   }

   @Override
   public KeyStoreConfig getKeyStoreConfig() {
      return _keyStoreConfig;
   }

   @Override
   public void setThumbprintVerifier(ThumbprintVerifier thumbprintVerifier) {
      _thumbprintVerifier = thumbprintVerifier;
   }

   @Override
   public ThumbprintVerifier getThumbprintVerifier() {
      return _thumbprintVerifier;
   }

   @Override
   public void shutdown() {
      _shutdown = true;
   }

   @Override
   public boolean isShutdown() {
      return _shutdown;
   }
}
