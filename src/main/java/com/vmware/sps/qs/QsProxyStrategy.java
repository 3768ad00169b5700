/*
 * Provides one lazily built query service ProviderClient and hands out its parts (dispatcher,
 * authentication manager, feed poster, provider manager, tag manager, VMOMI client) through the
 * ProxyStrategy interface. The first client is built with the attempt count and sleep interval
 * from the reconnection config. After that, it is rebuilt with a single attempt when it is
 * missing, or when refreshDelegateObject gets a ClientException. After construction, every read or
 * rebuild of _client happens while holding the instance monitor, so callers never see a
 * half-replaced client.
 */
package com.vmware.sps.qs;

import com.vmware.sps.fault.QsConnectionException;
import com.vmware.sps.fault.QueryServiceAccessException;
import com.vmware.sps.util.ProxyStrategy;
import com.vmware.sps.util.RetryTask;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.sps.util.impl.RetryTaskExecutor;
import com.vmware.sps.util.impl.VpxdConnection;
import com.vmware.sps.util.impl.VpxdConnectionFactory;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.client.provider.ProviderClient;
import com.vmware.vim.vmomi.client.Client;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QsProxyStrategy implements ProxyStrategy {

   /**
    * Volatile so the unsynchronized first check in getInstance sees a fully constructed object.
    */
   private static volatile ProxyStrategy _proxyStrategy = null;
   private volatile ProviderClient _client = null;
   /**
    * Sleep interval that RetryTaskExecutor uses between attempts; the constructor overwrites this
    * default from config.
    */
   private int _sleepInterval = 60000;
   private static Log _logger = LogFactory.getLog(QsProxyStrategy.class);

   private QsProxyStrategy( )
   {
      SpsConfiguration.ReConnectionConfig config = SpsConfiguration.getQsReConnConfig();
      int reTryNumber = 1;
      // When the config reports endless attempts, -1 is passed as the attempt count; otherwise the
      // configured count is used.
      if ( config.isInifiteAttempt())
      {
         reTryNumber = -1;
      }
      else
      {
         reTryNumber = config.getAttemptNumber();
      }
      // Must be set before createClient, because the retry executor is given _sleepInterval when
      // the first client is built.
      _sleepInterval = config.getSleepInterval();
      _client = createClient(reTryNumber);
   }

   /**
    * Double-checked locking: the second null check inside the class lock stops two threads that
    * both saw null from each building a client.
    */
   public static ProxyStrategy getInstance()
   {
      if (_proxyStrategy == null) {
         synchronized (QsProxyStrategy.class) {
            if (_proxyStrategy == null) {
               _proxyStrategy = new QsProxyStrategy( );
            }
         }
      }
      return _proxyStrategy;
   }

   private ProviderClient createClient(final int attempts)
   {
      try {
         // Each attempt asks for an admin vpxd connection and builds a new query service client
         // over its VMOMI client.
         RetryTask<ProviderClient> task = new RetryTask<ProviderClient>() {

            @Override
            public ProviderClient execute() throws Exception {
               VpxdConnection connection = VpxdConnectionFactory
                     .getAdminConnection(SpsConfiguration.getVpxdUrl(),
                              SpsConfiguration.getExtensionKey(), true);

               return new QsAuthenticationProvider().createQSClient(connection.getVmomiClient());
            }
         };
         // Any failure left after the retries is logged and rethrown as QsConnectionException,
         // which must be unchecked since this method declares no exceptions.
         return RetryTaskExecutor.execute(attempts, _sleepInterval, task);
      } catch (Exception e) {
        _logger.error("Failed to connect to query service with exception ", e);
        throw new QsConnectionException("Failed to connect to query service ", e);
      }
   }

   /**
    * Called only from getDelegateObject while it holds the instance lock. Logout and close errors
    * are logged and ignored so the rebuild still happens; the rebuild gets one attempt, and if it
    * throws, the exception reaches the caller.
    */
   private void refreshClient() {
      if (_logger.isDebugEnabled()) _logger.debug("Refreshing query service client");
      if (_client != null) {
         try {
            // clean up old client
            _client.getAuthenticationManager().logout();
         } catch (Exception e) {
            _logger.debug("Ignoring query service client logout error: ", e);
         }
         try {
            _client.close();
            _client = null;
         } catch (Exception e2) {
            _logger.debug("Ignoring query service client close error: ", e2);
         }
      }
      _client = createClient(1);
   }

   /**
    * Only a ClientException counts as a reason to rebuild the client; any other throwable,
    * including null, gives false.
    */
   private boolean isValidException( Throwable e)
   {
      if ( e instanceof ClientException)
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * Under the lock, builds a missing client or rebuilds it when reconnection is true, then maps
    * delegateName to a client part, for example "ProviderManager" to client.getProviderManager().
    * An unknown name throws QueryServiceAccessException, but only after the build or rebuild has
    * run.
    */
   private Object getDelegateObject(String delegateName,  boolean reconnection)
   {
     ProviderClient client;
     synchronized (this)
     {
       // The client is null here only if an earlier rebuild threw, so this recovers on the next
       // call (as getTagManager and getVmomiClient do).
       if ( _client == null)
       {
          _client = createClient(1);
       }
       else if ( reconnection )
       {
          refreshClient();
       }
       client = _client;
     }

     // Uses the client taken under the lock, so a refresh running meanwhile cannot leave it unset
     // here.
     if ("QueryDispatcher".equals(delegateName)){
        return client.getQueryDispatcher();
     } else if ("QueryAuthenticationManager".equals(delegateName)) {
        return client.getAuthenticationManager();
     } else if ("AtomFeedPoster".equals(delegateName)) {
        return client.getAtomFeedPoster();
     } else if ("ProviderManager".equals(delegateName)) {
        return client.getProviderManager();
     } else {
        _logger.error("Can not find deletate object for " + delegateName);
        throw new QueryServiceAccessException("Can not find deletate object for " + delegateName);
     }
   }

   /**
    * Plain lookup; an existing client is never rebuilt here.
    */
   @Override
   public Object getDelegateObject(String delegateName) {
      return getDelegateObject(delegateName, false);
   }

   /**
    * Returns a delegate from a rebuilt client when e is a ClientException; otherwise returns null
    * and leaves the client untouched.
    */
   @Override
   public Object refreshDelegateObject(Throwable e,  String delegateName)
   {
      if (isValidException(e))
      {
         return getDelegateObject(delegateName, true);
      }
      return null;
   }

   /**
    * IllegalArgumentException and IllegalAccessException become QueryServiceAccessException; any
    * other exception is returned unchanged.
    */
   @Override
   public Exception wrapException(Exception e) {
      if ((e instanceof IllegalArgumentException)||(e instanceof IllegalAccessException))
      {
         return new QueryServiceAccessException(
               "Invoke Query Service Exception: ", e);
      }
      return e;
   }

   /**
    * Synchronized on the same monitor as the block in getDelegateObject, so it cannot run while
    * the client is being replaced; a missing client is built with one attempt.
    */
   @Override
   public synchronized TagManager getTagManager() {
      if (_client == null) {
         _client = createClient(1);
      }
      return _client.getTagManager();
   }

   /**
    * Same locking and rebuild rule as getTagManager.
    */
   @Override
   public synchronized Client getVmomiClient() {
     if (_client == null) {
        _client = createClient(1);
     }
     return _client.getVmomiClient();
   }

}
