/*
 * Stand-in runtime part: a key manager that offers one chosen key of a key store (the configured
 * key alias), on the client and on the server side of TLS.
 */
package com.vmware.vim.vmomi.core.impl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

public class AliasKeyManager extends X509ExtendedKeyManager {

   private final X509ExtendedKeyManager _delegate;
   private final String _alias;

   private AliasKeyManager(X509ExtendedKeyManager delegate, String alias) {
      _delegate = delegate;
      _alias = alias;
   }

   /**
    * @return the key managers, each restricted to the alias; unchanged when the alias is null
    */
   public static KeyManager[] wrap(KeyManager[] managers, String alias) {
      if (alias == null) {
         return managers;
      }
      KeyManager[] wrapped = new KeyManager[managers.length];
      for (int i = 0; i < managers.length; i++) {
         wrapped[i] = managers[i] instanceof X509ExtendedKeyManager
               ? new AliasKeyManager((X509ExtendedKeyManager) managers[i], alias)
               : managers[i];
      }
      return wrapped;
   }

   @Override
   public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
      return clientAlias(keyTypes, issuers);
   }

   @Override
   public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers,
         SSLEngine engine) {
      return clientAlias(keyTypes, issuers);
   }

   @Override
   public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
      return match(_delegate.getServerAliases(keyType, issuers));
   }

   @Override
   public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
      return match(_delegate.getServerAliases(keyType, issuers));
   }

   /** @return the configured alias when its key is of one of the asked types, else null */
   private String clientAlias(String[] keyTypes, Principal[] issuers) {
      for (String keyType : keyTypes) {
         String alias = match(_delegate.getClientAliases(keyType, issuers));
         if (alias != null) {
            return alias;
         }
      }
      return null;
   }

   /** @return the configured alias as the store spells it, when among the aliases, else null */
   private String match(String[] aliases) {
      if (aliases != null) {
         for (String alias : aliases) {
            if (alias.equalsIgnoreCase(_alias)) {
               return alias;
            }
         }
      }
      return null;
   }

   @Override
   public String[] getClientAliases(String keyType, Principal[] issuers) {
      return _delegate.getClientAliases(keyType, issuers);
   }

   @Override
   public String[] getServerAliases(String keyType, Principal[] issuers) {
      return _delegate.getServerAliases(keyType, issuers);
   }

   @Override
   public X509Certificate[] getCertificateChain(String alias) {
      return _delegate.getCertificateChain(alias);
   }

   @Override
   public PrivateKey getPrivateKey(String alias) {
      return _delegate.getPrivateKey(alias);
   }
}
