/*
 * Stand-in runtime part: carries a client's remote calls to the server over HTTP or HTTPS, one
 * POST of the Java-serialized call per call.
 */
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.exception.ClientException;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.impl.AliasKeyManager;
import com.vmware.vim.vmomi.core.impl.RemoteCall;
import com.vmware.vim.vmomi.core.impl.RemoteReply;
import com.vmware.vim.vmomi.core.impl.SslUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Over HTTPS the client presents the key of the configuration's key store and, when the
 * configuration has a thumbprint verifier, accepts exactly the server certificates the verifier
 * matches (no trust store, no host-name check). Without a verifier the JDK defaults apply.
 */
public class HttpTransport {

   private static final int CONNECT_TIMEOUT_MS = 30000;

   private static Log _logger = LogFactory.getLog(HttpTransport.class);

   private final URI _uri;
   private final HttpConfiguration _config;
   private final SSLContext _sslContext;

   /**
    * @param config the HTTPS settings, or null for the JDK defaults
    */
   public HttpTransport(URI uri, HttpConfiguration config) {
      _uri = uri;
      _config = config;
      try {
         _sslContext = "https".equalsIgnoreCase(uri.getScheme()) && config != null
               ? createSslContext(config) : null;
      } catch (GeneralSecurityException e) {
         throw new ClientException("Cannot set up TLS for " + uri, e);
      }
   }

   /** Sends the call and returns the server's reply. */
   public RemoteReply send(RemoteCall call) {
      if (_config != null && _config.isShutdown()) {
         throw new ClientException("The HTTP configuration is shut down; cannot call " + call);
      }
      try {
         HttpURLConnection connection = (HttpURLConnection) _uri.toURL().openConnection();
         if (connection instanceof HttpsURLConnection && _sslContext != null) {
            HttpsURLConnection https = (HttpsURLConnection) connection;
            https.setSSLSocketFactory(_sslContext.getSocketFactory());
            if (_config.getThumbprintVerifier() != null) {
               // the pinned thumbprint replaces the host-name check
               https.setHostnameVerifier((host, session) -> true);
            }
         }
         connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
         connection.setRequestMethod("POST");
         connection.setDoOutput(true);
         connection.setRequestProperty("Content-Type", "application/x-java-serialized-object");
         try (OutputStream out = connection.getOutputStream();
               ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(call);
         }
         int status = connection.getResponseCode();
         if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new ClientException("Call " + call + " to " + _uri + " answered with HTTP "
                  + status);
         }
         try (InputStream in = connection.getInputStream()) {
            return (RemoteReply) RemoteCall.readObject(in);
         }
      } catch (IOException | ClassNotFoundException | ClassCastException e) {
         throw new ClientException("Call " + call + " to " + _uri + " failed: " + e, e);
      }
   }

   private static SSLContext createSslContext(HttpConfiguration config)
         throws GeneralSecurityException {
      KeyManager[] keyManagers = null;
      KeyStore keyStore = config.getKeyStore();
      if (keyStore != null) {
         String password = config.getKeyStoreConfig().getKeyPassword();
         KeyManagerFactory kmf = KeyManagerFactory.getInstance(
               KeyManagerFactory.getDefaultAlgorithm());
         kmf.init(keyStore, password == null ? new char[0] : password.toCharArray());
         keyManagers = AliasKeyManager.wrap(kmf.getKeyManagers(),
               config.getKeyStoreConfig().getKeyAlias());
      }
      TrustManager[] trustManagers = null;
      if (config.getThumbprintVerifier() != null) {
         trustManagers = new TrustManager[] {
               new ThumbprintTrustManager(config.getThumbprintVerifier())};
      }
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keyManagers, trustManagers, null);
      return context;
   }

   /** Accepts a server certificate when the verifier matches its thumbprint. */
   private static class ThumbprintTrustManager extends X509ExtendedTrustManager {

      private final ThumbprintVerifier _verifier;

      ThumbprintTrustManager(ThumbprintVerifier verifier) {
         _verifier = verifier;
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
         String host = null;
         if (socket instanceof SSLSocket
               && ((SSLSocket) socket).getHandshakeSession() != null) {
            host = ((SSLSocket) socket).getHandshakeSession().getPeerHost();
         }
         verify(chain, host);
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
         verify(chain, engine == null ? null : engine.getPeerHost());
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
         verify(chain, null);
      }

      private void verify(X509Certificate[] chain, String host) throws CertificateException {
         if (chain == null || chain.length == 0) {
            throw new CertificateException("The server presented no certificate");
         }
         String thumbprint = SslUtil.computeCertificateThumbprint(chain[0]);
         ThumbprintVerifier.Result result = _verifier.verify(thumbprint);
         if (result != ThumbprintVerifier.Result.MATCH) {
            _logger.warn("Refusing server " + host + ": certificate thumbprint " + thumbprint
                  + " gives " + result);
            throw new CertificateException("Server certificate thumbprint " + thumbprint
                  + " refused (" + result + ")");
         }
         X509Certificate root = chain[chain.length - 1];
         _verifier.onSuccess(chain, host, result, selfSigned(chain[0]),
               chain.length > 1 && selfSigned(root));
      }

      private static boolean selfSigned(X509Certificate cert) {
         return cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
      }

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
         throw new CertificateException("Client side only");
      }

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
         throw new CertificateException("Client side only");
      }

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
         throw new CertificateException("Client side only");
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
         return new X509Certificate[0];
      }
   }
}
