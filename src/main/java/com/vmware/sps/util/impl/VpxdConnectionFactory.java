/*
 * Builds one shared HTTP configuration and a five-thread executor once per class load. The
 * configuration takes its client key from the vpxd key store and accepts only a server whose
 * certificate thumbprint matches the configured vpxd certificate. Admin connections are cached per
 * URL, while session-based connections are built fresh and never cached. Each VpxdConnectionImpl
 * builds a VMOMI client under a retry loop, reads the service content, then logs in by extension
 * certificate or by user name and password. It tracks a connected flag so that reconnect and
 * logout act only on a live login, and clear logs out every cached connection before shutting down
 * the shared configuration and executor.
 */
package com.vmware.sps.util.impl;

import com.vmware.sps.fault.ConnectionNotInitializedException;
import com.vmware.sps.fault.VpxdConnectionException;
import com.vmware.sps.util.RetryTask;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.binding.vim.InternalServiceInstanceContent;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.util.VpxdKeyStore;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.Session;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;
import com.vmware.vim.vmomi.core.impl.SslUtil;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//Factory for creating and storing vpxd connections

public class VpxdConnectionFactory {
   private static Log log = LogFactory.getLog(VpxdConnectionFactory.class);

   /**
    * Every connection context created here shares this one configuration and executor.
    */
   private static HttpConfiguration httpConfig = null;
   private static Executor exe = null;

   private static final int THREAD_POOL_SIZE = 5;

   /**
    * Keyed by URL alone, so a second request for the same URL gets the first connection whatever
    * credentials it passes; all access happens inside the synchronized static methods.
    */
   private static final HashMap<String, VpxdConnection> adminCxnInstances =
           new HashMap<String, VpxdConnection>();

   static {
      // Any exception in this block leaves the class unusable, since a failure in a static
      // initializer surfaces as ExceptionInInitializerError.
      exe = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
      log.debug("vcKeyStorePath=" + SpsConfiguration.getVcKeyStorePath());
      log.debug("certFile=" + SpsConfiguration.getCertFile());
      VpxdKeyStore vpxdKeyStore = VpxdKeyStore.getInstance(
              SpsConfiguration.getVcKeyStorePath(),
              SpsConfiguration.getCertFile(),
              SpsConfiguration.getVcKeyStorePassword());
      httpConfig = new HttpConfigurationImpl();
      // The key store, its password and the key alias become the TLS client key material, which
      // extension login by certificate depends on.
      httpConfig.setKeyStore(vpxdKeyStore.getKeyStore());
      httpConfig.getKeyStoreConfig().setKeyPassword(vpxdKeyStore.getKeyStorePassword());
      httpConfig.getKeyStoreConfig().setKeyAlias(vpxdKeyStore.getKeyAlias());
      String vcThumbprint = null;
      try {
         // The thumbprint is computed once from the certificate file, so a changed vpxd
         // certificate needs a new class load to be accepted.
         vcThumbprint = SslUtil.computeCertificateThumbprint(vpxdKeyStore.getCertificate());
      } catch (Exception e) {
         log.error("Error computing thumbprint for vpxd certificate", e);
         throw new RuntimeException(e);
      }
      httpConfig.setThumbprintVerifier(new VpxdVerifier(vcThumbprint));
   }

   /**
    * Get or create admin VpxdConnection
    * @param url URL for VC connection
    * @param extensionKey Extension key for VC connection
    * @param reConnect flag to control reConnection
    * @return Administrative VpxdConnection object to vpxd
    * @throws VpxdConnectionException
    */
   public static synchronized VpxdConnection getAdminConnection(String url,
                                                                String extensionKey,
                                                                boolean reConnect) {
      // A new connection is built and logged in while the class lock is held, so a long retry loop
      // blocks every other caller of these synchronized methods.
      VpxdConnection cxn = adminCxnInstances.get(url);
      if (cxn == null) {
         VpxdConnectionContext connContext =
                 new VpxdConnectionContext(httpConfig, exe, url, extensionKey);
         cxn = new VpxdConnectionImpl(connContext);
         // The connection is cached only after its constructor returns, so a login failure leaves
         // nothing cached and the next call tries again.
         adminCxnInstances.put(url, cxn);
      } else {
         // With reConnect false a cached connection is returned as it is, even if its session has
         // expired.
         if (reConnect) cxn.reConnectIfNeeded();
      }
      return cxn;
   }

    /**
     * Get or create VpxdConnection using username and password
     *
     * @param url       URL for VC connection
     * @param userName  userName for VC connection
     * @param password  Password for VC connection
     * @param reConnect flag to control reConnection
     * @return Administrative VpxdConnection object to vpxd
     * @throws VpxdConnectionException
     */
    public static synchronized VpxdConnection getAdminConnection(String url,
                                                                 String userName,
                                                                 String password,
                                                                 boolean reConnect) {
        // Shares the cache with the extension-key overload: a URL already cached by either
        // overload returns that connection, and these credentials are then ignored.
        VpxdConnection cxn = adminCxnInstances.get(url);
        if (cxn == null) {
            VpxdConnectionContext connContext =
                    new VpxdConnectionContext(httpConfig, exe, url, userName, password);
            cxn = new VpxdConnectionImpl(connContext);
            adminCxnInstances.put(url, cxn);
        } else {
            if (reConnect) cxn.reConnectIfNeeded();
        }
        return cxn;
    }

   /**
    * Create VpxdConnection from a vpxd session
    * @param httpSessionId HTTP session id
    * @return VpxdConnection created from the existing session
    * @throws VpxdConnectionException
    */   
   public static VpxdConnection getConnectionForSession(String url,
                                                        String httpSessionId)
         throws VpxdConnectionException
   {
      // The true flag makes the constructor reuse the given HTTP session instead of logging in;
      // the caller owns the result, since it is not cached.
      VpxdConnectionContext connContext =
         new VpxdConnectionContext(httpConfig, exe, url, httpSessionId, true);
      return new VpxdConnectionImpl(connContext);
   }

   /**
    * Clear vpxd connections
    */
   public static synchronized void clear() {
      // Each cached connection logs out first, while the shared configuration and executor are
      // still running.
      Iterator<VpxdConnection> cxns = adminCxnInstances.values().iterator();
      while (cxns.hasNext()) {
         VpxdConnection cxn = cxns.next();
         cxn.clear();
      }
      adminCxnInstances.clear();
      // Nothing rebuilds the configuration or executor afterwards, because the static block runs
      // only once.
      httpConfig.shutdown();         
      ((ExecutorService)exe).shutdown();
   }

   /**
    * Accepts a server only when its thumbprint equals the one computed from the vpxd certificate
    * file.
    */
   static class VpxdVerifier implements ThumbprintVerifier {
      private String thumbprint;

      public VpxdVerifier(String thumbprint) {
         this.thumbprint = thumbprint;
      }

      @Override
      public com.vmware.vim.vmomi.client.http.ThumbprintVerifier.Result verify(
              String input) {
         // The comparison ignores case, so "AB:CD" matches "ab:cd"; a null input is always a
         // mismatch.
         if (input == null || !input.equalsIgnoreCase(thumbprint)) {
            log.warn(String.format(
                    "Failed verifying input thumbprint '%1$s' against vpxd thumbprint '%2$s'",
                    input, thumbprint));
            return ThumbprintVerifier.Result.MISMATCH;
         }
         return ThumbprintVerifier.Result.MATCH;
      }

      @Override
      public void onSuccess(X509Certificate[] chain, String hostname,
                            Result result, boolean selfSignedHost,
                            boolean selfSignedAuth) {
      }
   }

   /**
    * Implementation for Vpxd connection
    */
   private static class VpxdConnectionImpl implements VpxdConnection {
      private static Log log = LogFactory.getLog(VpxdConnection.class);
      /**
       * These defaults are replaced by the reconnection settings when init runs.
       */
      private int _maxAttempts = 20;
      private int _sleepInterval = 50000; // milliseconds

      private VpxdConnectionContext _connContext;

      private VpxdConnectionImpl(VpxdConnectionContext connContext) {
         _connContext = connContext;
         // A session-based connection only binds the given session id and leaves connected false,
         // so no login is done here.
         if (_connContext.isLoadSession()) {
            loadSession();
         } else {
            init();
            connect();
         }
      }

      /**
       * init must run first so that the client exists before the session is bound to its binding.
       */
      private void loadSession() {
         init();
         Session session =  client.getBinding().createSession(
                 _connContext.getHttpSessionId());
         client.getBinding().setSession(session);
      }

      private void init() {
         try {
            SpsConfiguration.ReConnectionConfig reConnConfig = SpsConfiguration.getVcReConnConfig();
            // An unbounded setting becomes -1, which the retry executor never reaches, so attempts
            // continue until one succeeds.
            if (reConnConfig.isInifiteAttempt()) {
               _maxAttempts = -1;
            } else {
               _maxAttempts = reConnConfig.getAttemptNumber();
            }
            _sleepInterval = reConnConfig.getSleepInterval();
            RetryTask<SessionManager> task = new RetryTask<SessionManager>() {
               @Override
               public SessionManager execute() throws Exception {
                  return initInternal();
               }
            };
            // Every attempt builds a new client; with 3 attempts and 1000 ms, tries 1 and 2 each
            // fail and sleep 1 s, and the third failure is rethrown. Any count below 1 never
            // equals the executor's counter, so attempts continue without end.
            this.sessionManager = RetryTaskExecutor.execute(_maxAttempts, _sleepInterval, task);
         } catch (Exception e) {
            log.error("Failed to initialize VpxdConnection after " + _maxAttempts + " retry ", e);
            // Running out of attempts ends the whole process with status 1 instead of throwing, so
            // callers never see an init failure.
            System.exit(1);
         }
      }

      /**
       * Stores the client, service instance and both contents as side effects, so a later
       * successful attempt overwrites what an earlier one left.
       */
      private SessionManager initInternal() throws Exception {
         try {
            URI vcServiceUri = new URI(_connContext.getUrl());
            log.debug("Creating client for VC server at " + vcServiceUri);
            client = Client.Factory.createClient(vcServiceUri,
                    com.vmware.vim.storage.common.util.VpxdConnectionFactory.VIM_VERSION,
                    _connContext.getExe(),
                    _connContext.getHttpConfig());
            ManagedObjectReference mor = new ManagedObjectReference();
            // ServiceInstance is the root managed object of the vSphere API, from which the
            // content and session manager are reached.
            mor.setType("ServiceInstance");
            mor.setValue("ServiceInstance");
            this.serviceInstance = client.createStub(
                    ServiceInstance.class, mor);
            sic = serviceInstance.retrieveContent();
            isic = serviceInstance.retrieveInternalContent();
            return client.createStub(SessionManager.class,
                    sic.getSessionManager());
         } catch (Exception e) {
            log.error("Failed to initialize VpxdConnection", e);
            throw e;
         }
      }

      /**
       * Connect to vpxd using the credentials of the current connection context
       */
      private void connect()
      {
         // Either an extension key alone or both a user name and a password must be present.
         if ((_connContext.getExtensionKey() == null) &&
             ((_connContext.getUserName() == null) || (_connContext.getPassword() == null))) {
            log.error("VpxdConnection credentials not set");
            throw new ConnectionNotInitializedException("VpxdConnection credentials not set");
         }
         // A live login is logged out first, so reConnect with new credentials replaces the old
         // session.
         if (connected) {
            disConnect();
         }
         try {
            // When both an extension key and a user name are set, the extension key wins.
            if (_connContext.getExtensionKey() != null)
            {
               log.debug("Attempting to log in to vpxd at " + _connContext.getUrl() +
                         " as extension '" + _connContext.getExtensionKey() + "'");

               session =
                     sessionManager.loginExtensionByCertificate(
                           _connContext.getExtensionKey(), null);
            } else {
                session = sessionManager.login(_connContext.getUserName(), _connContext.getPassword(), null);
            }
         } catch (Exception e) {
            log.error("Failed to connect to vpxd", e);
            throw new VpxdConnectionException("Connection to vpxd failure: ", e);
         }
         // Set only after a successful login; a failed login leaves connected false.
         connected = true;
         log.debug("Login successful!");
      }

      /**
        * Connect to vpxd if there is no active connection
        */
       public synchronized void reConnectIfNeeded() {
          boolean activeSession = false;
          if (connected) {
             assert (session != null);
             try {
                // An exception while checking counts as an inactive session.
                activeSession = sessionManager.sessionIsActive(
                        session.getKey(), session.getUserName());
             } catch (Exception e) {
                log.info("Ignoring exception while verifying vpxd connection", e);
             }
             if (activeSession) {
                return;
             }
             // Clearing the flag first keeps connect from trying to log out a session already
             // known to be dead.
             connected = false;
          }
          connect();
       }

      /**
       * Connect to vpxd with a new credentials
       * @param context Connection context object that has the connection credentials
       */
      public synchronized void reConnect(VpxdConnectionContext context) {
         if (context == null) {
            log.error("VpxdConnectionContext is null");
            throw new ConnectionNotInitializedException("VpxdConnectionContext is null");
         }
         // Only the credentials change: the client and session manager built from the first
         // context's URL stay in use.
         _connContext = context;
         connect();
      }

      /**
       * Clear/disconnect from vpxd
       */
	  public synchronized void clear() {
         disConnect();
	  }

      /**
       * Logout errors are ignored and the flag is cleared anyway, so a later connect always starts
       * a fresh login.
       */
      private void disConnect() {
	     if (connected) {
            try {
               sessionManager.logout();
            } catch (Exception e) {
               log.debug("Ignoring exception during vpxd connection logout", e);
            }
            connected = false;
         }
	  }

	  public ServiceInstance getService() {
		 return serviceInstance;
	  }

	  /**
	   * Returns the content read by the last successful init attempt.
	   */
	  public ServiceInstanceContent getServiceContent() {
		 return sic;
	  }

	  public InternalServiceInstanceContent getInternalServiceContent() {
         return isic;
	  }

	  /**
	   * Stubs come from the current client, which a session-based connection shares with the bound
	   * HTTP session.
	   */
	  public <T extends ManagedObject> T createStub(Class<T> clazz, ManagedObjectReference mor) {
		 return client.createStub(clazz, mor);
	  }
	  
   public Client getVmomiClient () {
      return client;
   }
	   
	  /**
	   * True only between a successful login and the next logout or a failed session check.
	   */
	  private boolean connected = false;
	  private Client client;
      private ServiceInstance serviceInstance;
      private ServiceInstanceContent sic;
      private InternalServiceInstanceContent isic;
      /**
       * Built once by init and used for every login, logout and session check.
       */
      private SessionManager sessionManager;
      private UserSession session;
  
   }

}
