package com.vmware.sps.util.impl;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;

import java.util.concurrent.Executor;

/**
 * Context that has vpxd connection related information
 */
public class VpxdConnectionContext 
{
   /* VMOmi configuration for this connection */
   private HttpConfiguration _httpConfig;
   
   /* VMOmi thread pool for this connection */
   private Executor _exe;
   
   /* vpxd URL */
   private String _url;
   
   /* Extension key */
   private String _extensionKey;
   
   /* vpxd user name */
    private String _userName;

    /* vpxd password */
    private String _passWord;
    
    /* HTTP Session ID */
   private String _httpSessionId;
   
   /**
    * True only for the session-reuse constructor. It tells the connection to attach to an existing
    * HTTP session instead of logging in.
    */
   private boolean _loadSession;

   /**
    * Public constructor
    * @param exe VMOmi thread pool for this connection
    * @param httpConfig VMOmi configuration for this connection
    * @param url vpxd URL
    * @param loadSession Bool flag if vpxd session needs to be fetched instead of new connection
    */
   public VpxdConnectionContext(HttpConfiguration httpConfig,
                          Executor exe,
                          String url,
                          String httpSessionId,
                          boolean loadSession)
   {
      // Session-based context: extension key, user name and password all stay null, so connect()
      // would reject it. It is used only through loadSession.
      _httpConfig = httpConfig;
      _exe = exe;
      _url = url;
      _httpSessionId =  httpSessionId;
      _loadSession = loadSession;
   }

   /**
    * Public constructor
    * @param exe VMOmi thread pool for this connection
    * @param httpConfig VMOmi configuration for this connection
    * @param url vpxd URL
    * @param extensionKey Extension key
    */
   public VpxdConnectionContext(HttpConfiguration httpConfig,
                       Executor exe,
                       String url,
                       String extensionKey)
   {
      // Extension-key context. The login uses the certificate from the shared HttpConfiguration
      // keystore, with no password.
      _httpConfig = httpConfig;
      _exe = exe;
      _url = url;
      _extensionKey = extensionKey;
   }

    /**
     * Public constructor
     * @param exe VMOmi thread pool for this connection
     * @param httpConfig VMOmi configuration for this connection
     * @param url vpxd URL
     * @param userName user name
     * @param password password
     */
    public VpxdConnectionContext(HttpConfiguration httpConfig,
                         Executor exe,
                         String url,
                         String userName,
                         String password)
    {
        // User and password context. It is used only when the extension key is null, because the
        // key takes priority in connect().
        _httpConfig = httpConfig;
        _exe = exe;
        _url = url;
        _userName = userName;
        _passWord = password;
    }

    /**
    * Get VMOmi configuration for this connection
    */
   public HttpConfiguration getHttpConfig()
   {
      return _httpConfig;
   }
   
   /**
    * Get the VMOmi thread pool for this connection
    */   
   public Executor getExe()
   {
      return _exe;
   }
   
   /**
    * Get the vpxd URL
    */   
   public String getUrl()
   {
      return _url;
   }
   
   /**
    * Get the extension key used for vpxd login
    */
   public String getExtensionKey()
   {
      return _extensionKey;
   }

    /**
     * Get the username for vpxd login
     */
    public String getUserName()
    {
        return this._userName;
    }

    /**
     * Get the password for vpxd login
     */
    public String getPassword()
    {
        return this._passWord;
    }

    /**
    * Get HTTP Session ID
    */
   public String getHttpSessionId()
   {
      return _httpSessionId ;
   }
   
/**
    * Get the isSessionConnection bool flag
    */
   public boolean isLoadSession()
   {
      return _loadSession;
   }

}
