/*
 * Stand-in for the outside remote-call runtime's HTTP server: receives remote calls for an
 * adapter server on 127.0.0.1 (HTTPS when a key store is set) and serves the managed-object
 * browser page /mob.
 */
package com.vmware.vim.vmomi.server.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.AliasKeyManager;
import com.vmware.vim.vmomi.core.impl.RemoteCall;
import com.vmware.vim.vmomi.core.impl.RemoteReply;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.mob.Authenticator;
import com.vmware.vim.vmomi.server.session.SessionAuthData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Configured with setters, then {@link #start()}. A POST on any path but /mob carries one
 * Java-serialized call and is answered with its serialized reply. Over HTTPS the server asks the
 * client for its certificate but accepts any (the certificate is only logged). With an
 * authenticator set, GET /mob lists the served managed objects behind HTTP basic authentication.
 */
public class Server {

   private static final String MOB_PATH = "/mob";
   private static final String LOOPBACK = "127.0.0.1";

   private static Log _logger = LogFactory.getLog(Server.class);

   private int _port;
   private AdapterServer _adapterServer;
   private Authenticator _authenticator;
   private String _keyStorePath;
   private String _keyStorePassword;
   private String _keyAlias;

   private HttpServer _httpServer;
   private ExecutorService _executor;
   private final CountDownLatch _stopped = new CountDownLatch(1);

   public Server() {
   }

   public void setPort(int port) {
      _port = port;
   }

   public void setAdapterServer(AdapterServer adapterServer) {
      _adapterServer = adapterServer;
   }

   /** Enables /mob, guarded by this authenticator. */
   public void setAuthenticator(Authenticator authenticator) {
      _authenticator = authenticator;
   }

   /** Serves HTTPS with the key in this key store (PKCS12 or JKS). */
   public void setKeyStorePath(String keyStorePath) {
      _keyStorePath = keyStorePath;
   }

   /** Password of the key store and of its key. */
   public void setKeyStorePassword(String keyStorePassword) {
      _keyStorePassword = keyStorePassword;
   }

   /** Alias of the key to serve with; when unset, any key of the store. */
   public void setKeyAlias(String keyAlias) {
      _keyAlias = keyAlias;
   }

   /** Starts listening on 127.0.0.1 and returns. */
   public synchronized void start() throws IOException, GeneralSecurityException {
      InetSocketAddress address = new InetSocketAddress(LOOPBACK, _port);
      if (_keyStorePath != null) {
         HttpsServer server = HttpsServer.create(address, 0);
         final SSLContext sslContext = createSslContext();
         server.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
            @Override
            public void configure(HttpsParameters params) {
               SSLParameters sslParams = sslContext.getDefaultSSLParameters();
               sslParams.setWantClientAuth(true);
               params.setSSLParameters(sslParams);
            }
         });
         _httpServer = server;
      } else {
         _httpServer = HttpServer.create(address, 0);
      }
      _executor = Executors.newCachedThreadPool(runnable -> {
         Thread thread = new Thread(runnable, "vmomi-http-" + _port);
         thread.setDaemon(true);
         return thread;
      });
      _httpServer.setExecutor(_executor);
      _httpServer.createContext("/", this::handle);
      _httpServer.start();
      _logger.info("Listening on " + (_keyStorePath != null ? "https://" : "http://")
            + address.getHostString() + ":" + _httpServer.getAddress().getPort());
   }

   /** Blocks until {@link #stop()}. */
   public void join() throws InterruptedException {
      _stopped.await();
   }

   /** Stops listening; calls in progress are cut off. */
   public synchronized void stop() {
      if (_httpServer != null) {
         _httpServer.stop(0);
         _executor.shutdownNow();
         _httpServer = null;
      }
      _stopped.countDown();
   }

   private SSLContext createSslContext() throws IOException, GeneralSecurityException {
      char[] password = _keyStorePassword == null ? new char[0] : _keyStorePassword.toCharArray();
      KeyStore keyStore = KeyStore.getInstance(new File(_keyStorePath), password);
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(
            KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keyStore, password);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(AliasKeyManager.wrap(kmf.getKeyManagers(), _keyAlias),
            new TrustManager[] {new AnyClientTrustManager()}, null);
      return context;
   }

   private void handle(HttpExchange exchange) {
      try {
         String path = exchange.getRequestURI().getPath();
         if (path.equals(MOB_PATH) || path.startsWith(MOB_PATH + "/")) {
            handleMob(exchange);
         } else if ("POST".equals(exchange.getRequestMethod())) {
            handleCall(exchange);
         } else {
            send(exchange, 405, "text/plain", "Only POST carries calls".getBytes(
                  StandardCharsets.UTF_8));
         }
      } catch (RuntimeException | IOException e) {
         _logger.error("Request " + exchange.getRequestURI() + " failed", e);
      } finally {
         exchange.close();
      }
   }

   private void handleCall(HttpExchange exchange) throws IOException {
      logClientCertificate(exchange);
      RemoteCall call;
      try (InputStream in = exchange.getRequestBody()) {
         call = (RemoteCall) RemoteCall.readObject(in);
      } catch (ClassNotFoundException | ClassCastException e) {
         _logger.error("Unreadable call", e);
         send(exchange, 400, "text/plain", ("Unreadable call: " + e).getBytes(
               StandardCharsets.UTF_8));
         return;
      }
      RemoteReply reply = _adapterServer.dispatch(call);
      if (_logger.isDebugEnabled()) {
         _logger.debug("Call " + call + (reply.getFault() == null ? " returned"
               : " failed with " + reply.getFault()));
      }
      byte[] body;
      try {
         body = serialize(reply);
      } catch (IOException e) {
         _logger.error("Reply of " + call + " cannot be serialized", e);
         body = serialize(new RemoteReply(null, new RuntimeException(
               "Reply of " + call + " cannot be serialized: " + e), null));
      }
      send(exchange, 200, "application/x-java-serialized-object", body);
   }

   private void handleMob(HttpExchange exchange) throws IOException {
      if (_authenticator == null) {
         send(exchange, 404, "text/plain", "No managed-object browser".getBytes(
               StandardCharsets.UTF_8));
         return;
      }
      SessionAuthData authData = authenticate(exchange.getRequestHeaders()
            .getFirst("Authorization"));
      if (authData == null) {
         exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"mob\"");
         send(exchange, 401, "text/plain", "Authentication required".getBytes(
               StandardCharsets.UTF_8));
         return;
      }
      try {
         List<ManagedObject> objects = new ArrayList<ManagedObject>(
               _adapterServer.getManagedObjects());
         objects.sort(Comparator.comparing(mo -> String.valueOf(mo._getRef().getValue())));
         StringBuilder html = new StringBuilder();
         html.append("<html><head><title>Managed objects</title></head><body>\n");
         html.append("<h1>Managed objects</h1>\n<table border=\"1\">\n");
         html.append("<tr><th>Type</th><th>Value</th></tr>\n");
         for (ManagedObject mo : objects) {
            ManagedObjectReference ref = mo._getRef();
            html.append("<tr><td>").append(escape(ref.getType())).append("</td><td>")
                  .append(escape(ref.getValue())).append("</td></tr>\n");
         }
         html.append("</table>\n</body></html>\n");
         send(exchange, 200, "text/html; charset=UTF-8",
               html.toString().getBytes(StandardCharsets.UTF_8));
      } finally {
         authData.sessionClosed();
      }
   }

   /** @return the session data for the basic-auth header, or null when absent or refused */
   private SessionAuthData authenticate(String header) {
      if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
         return null;
      }
      String decoded;
      try {
         decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()),
               StandardCharsets.UTF_8);
      } catch (IllegalArgumentException e) {
         return null;
      }
      int colon = decoded.indexOf(':');
      if (colon < 0) {
         return null;
      }
      final AtomicReference<SessionAuthData> result = new AtomicReference<SessionAuthData>();
      final CountDownLatch answered = new CountDownLatch(1);
      _authenticator.authenticate(decoded.substring(0, colon), decoded.substring(colon + 1),
            authData -> {
               result.compareAndSet(null, authData);
               answered.countDown();
            });
      try {
         answered.await();
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         return null;
      }
      return result.get();
   }

   private static void logClientCertificate(HttpExchange exchange) {
      if (exchange instanceof HttpsExchange && _logger.isDebugEnabled()) {
         try {
            Certificate[] certs = ((HttpsExchange) exchange).getSSLSession()
                  .getPeerCertificates();
            _logger.debug("Client certificate: "
                  + ((X509Certificate) certs[0]).getSubjectX500Principal());
         } catch (SSLPeerUnverifiedException e) {
            _logger.debug("Client presented no certificate");
         }
      }
   }

   private static byte[] serialize(Object obj) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
         out.writeObject(obj);
      }
      return bytes.toByteArray();
   }

   private static void send(HttpExchange exchange, int status, String contentType, byte[] body)
         throws IOException {
      exchange.getResponseHeaders().set("Content-Type", contentType);
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(body);
      }
   }

   private static String escape(String text) {
      if (text == null) {
         return "";
      }
      return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;");
   }

   /** Accepts any client certificate: clients are not authenticated by certificate here. */
   private static class AnyClientTrustManager implements X509TrustManager {

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) {
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws java.security.cert.CertificateException {
         throw new java.security.cert.CertificateException("Server side only");
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
         return new X509Certificate[0];
      }
   }
}
