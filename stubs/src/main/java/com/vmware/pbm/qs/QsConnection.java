/*
 * Stand-in part of the outside profile-based management and storage monitoring containers: the
 * container's own client of the query service. As the storage policy server does, it logs in to
 * the inventory server as an extension (by certificate) and then to the query service with that
 * session; it runs queries, posts documents and registers providers.
 */
package com.vmware.pbm.qs;

import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.binding.dataservice.provider.ProviderManager;
import com.vmware.vim.binding.impl.dataservice.provider.ProviderConfigurationImpl;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.query.client.QueryAuthenticationManager.AuthenticationToken;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.client.provider.ProviderClient;
import com.vmware.vim.query.client.provider.impl.FeedFactory;
import com.vmware.vim.query.client.provider.impl.ProviderClientImpl;
import com.vmware.vim.query.core.provider.AtomFeedEntry;
import com.vmware.vim.query.core.provider.push.PushAtomFeedEntry;
import com.vmware.vim.storage.common.util.VpxdConnectionFactory;
import com.vmware.vim.storage.common.util.VpxdKeyStore;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.impl.SslUtil;

import java.io.InputStream;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Settings, each after the container's prefix (e.g. "pbm."): qsUrl (URL of the inventory server
 * that serves the query service), qsExtensionKey (extension key to log in with) and, for an https
 * URL, qsKeyStorePath (PKCS12 store with the client key), qsKeyStorePassword and qsCertFile (the
 * server's certificate, whose thumbprint is pinned). The client logs in on first use; after a
 * failed call it logs in again on the next one.
 * <p>
 * A query body is XQuery over the documents the query service holds. {@link #query(String,
 * String...)} puts a prolog in front of it: urn:vim25 as the default element namespace, the prefix
 * qs for the query-service namespace, and each given value as a variable (an escaped string
 * literal), so that values never become query text.
 */
public class QsConnection {

   private static final String URL_KEY = "qsUrl";
   private static final String EXTENSION_KEY_KEY = "qsExtensionKey";
   private static final String KEY_STORE_PATH_KEY = "qsKeyStorePath";
   private static final String KEY_STORE_PASSWORD_KEY = "qsKeyStorePassword";
   private static final String CERT_FILE_KEY = "qsCertFile";

   /** Namespace of the documents' elements, and of the query-service attributes. */
   public static final String DEFAULT_NAMESPACE = "urn:vim25";
   public static final String QS_NAMESPACE = "urn:vmware:queryservice";

   private static final String PROVIDER_KIND = "atom_post";

   private static Log _logger = LogFactory.getLog(QsConnection.class);

   private final URI _url;
   private final String _extensionKey;
   private final HttpConfiguration _httpConfig;
   private ProviderClient _client;

   /**
    * @param settings the container's settings
    * @param prefix the prefix of the container's setting keys, e.g. "pbm."
    */
   public QsConnection(Properties settings, String prefix) {
      _url = URI.create(required(settings, prefix + URL_KEY));
      _extensionKey = required(settings, prefix + EXTENSION_KEY_KEY);
      if ("https".equalsIgnoreCase(_url.getScheme())) {
         VpxdKeyStore keyStore = VpxdKeyStore.getInstance(
               required(settings, prefix + KEY_STORE_PATH_KEY),
               required(settings, prefix + CERT_FILE_KEY),
               required(settings, prefix + KEY_STORE_PASSWORD_KEY));
         _httpConfig = new HttpConfigurationImpl();
         _httpConfig.setKeyStore(keyStore.getKeyStore());
         _httpConfig.getKeyStoreConfig().setKeyPassword(keyStore.getKeyStorePassword());
         _httpConfig.getKeyStoreConfig().setKeyAlias(keyStore.getKeyAlias());
         _httpConfig.setThumbprintVerifier(new PinnedThumbprint(keyStore.getCertificate()));
      } else {
         _httpConfig = null;
      }
   }

   /**
    * Runs the query with the variables declared in front of it.
    *
    * @param body XQuery text (without prolog) that answers &lt;resultSet&gt; with &lt;item&gt;
    *        children
    * @param variables pairs of variable name (without '$') and string value
    * @return the item elements of the result, in order
    */
   public List<Element> query(String body, String... variables) throws ClientException {
      StringBuilder query = new StringBuilder();
      query.append("declare default element namespace \"").append(DEFAULT_NAMESPACE)
            .append("\";\ndeclare namespace qs = \"").append(QS_NAMESPACE).append("\";\n");
      for (int i = 0; i + 1 < variables.length; i += 2) {
         query.append("declare variable $").append(variables[i]).append(" := ")
               .append(literal(variables[i + 1])).append(";\n");
      }
      query.append(body);
      Map<String, Object> options = new HashMap<String, Object>();
      try {
         InputStream result = client().getQueryDispatcher().query(query.toString(), options)
               .getResponseStream();
         return items(result);
      } catch (ClientException | RuntimeException e) {
         failed(e);
         throw e;
      }
   }

   /**
    * Stores the document under the id as a document of the provider, replacing the one stored
    * there.
    */
   public void post(String providerUuid, URI id, Document document) throws ClientException {
      PushAtomFeedEntry entry = FeedFactory.createPushAtomFeedEntry(id, Calendar.getInstance(),
            AtomFeedEntry.ChangeType.CREATE, null, document);
      try {
         client().getAtomFeedPoster().postFeed(FeedFactory.createPushAtomFeed(
               Calendar.getInstance(), providerUuid, Collections.singletonList(entry).iterator()));
      } catch (ClientException | RuntimeException e) {
         failed(e);
         throw e;
      }
      _logger.debug("Posted " + id + " of provider " + providerUuid);
   }

   /**
    * Registers the provider for the product with the query service, unless it is registered.
    */
   public void registerProvider(String product, String providerUuid) throws ClientException {
      try {
         ProviderManager providerManager = client().getProviderManager();
         BlockingFuture<ProviderConfiguration[]> registered =
               new BlockingFuture<ProviderConfiguration[]>();
         providerManager.retrieveProviderConfigsByProduct(product, registered);
         ProviderConfiguration[] configs = registered.get();
         if (configs != null) {
            for (ProviderConfiguration config : configs) {
               if (providerUuid.equals(config.getProviderUuid())) {
                  return;
               }
            }
         }
         ProviderConfiguration config = new ProviderConfigurationImpl();
         config.setProduct(product);
         config.setProviderKind(PROVIDER_KIND);
         config.setProviderUuid(providerUuid);
         BlockingFuture<Void> done = new BlockingFuture<Void>();
         providerManager.registerProvider(config, done);
         done.get();
         _logger.info("Registered provider " + providerUuid + " of " + product
               + " with the query service");
      } catch (ExecutionException e) {
         if (e.getCause() instanceof AlreadyExistsFault) {
            return;
         }
         failed(e);
         throw new ClientException("Cannot register provider " + providerUuid, e.getCause());
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new ClientException("Interrupted while registering provider " + providerUuid, e);
      } catch (ClientException | RuntimeException e) {
         failed(e);
         throw e;
      }
   }

   /**
    * @return the text of the first child element of the item with that local name, or null
    */
   public static String childText(Element item, String name) {
      for (Node child = item.getFirstChild(); child != null; child = child.getNextSibling()) {
         if (child instanceof Element && name.equals(child.getLocalName())) {
            return child.getTextContent();
         }
      }
      return null;
   }

   /**
    * @return the first child element of the item, or null
    */
   public static Element firstChildElement(Element item) {
      for (Node child = item.getFirstChild(); child != null; child = child.getNextSibling()) {
         if (child instanceof Element) {
            return (Element) child;
         }
      }
      return null;
   }

   /**
    * @return a new namespace aware document builder factory that reads no external entities
    */
   public static DocumentBuilderFactory newDocumentBuilderFactory() throws ClientException {
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         return factory;
      } catch (Exception e) {
         throw new ClientException("Cannot set up an XML parser", e);
      }
   }

   private synchronized ProviderClient client() throws ClientException {
      if (_client == null) {
         Client vmomiClient = Client.Factory.createClient(_url, VpxdConnectionFactory.VIM_VERSION,
               null, _httpConfig);
         ManagedObjectReference serviceInstanceRef = new ManagedObjectReference();
         serviceInstanceRef.setType("ServiceInstance");
         serviceInstanceRef.setValue("ServiceInstance");
         ServiceInstance serviceInstance =
               vmomiClient.createStub(ServiceInstance.class, serviceInstanceRef);
         SessionManager sessionManager = vmomiClient.createStub(SessionManager.class,
               serviceInstance.retrieveContent().getSessionManager());
         String cookie = sessionManager.loginExtensionByCertificate(_extensionKey, null)
               .getKey();
         ProviderClient client = new ProviderClientImpl(vmomiClient);
         client.getAuthenticationManager().login(new Ticket(cookie));
         _client = client;
         _logger.info("Logged in to the query service at " + _url + " as " + _extensionKey);
      }
      return _client;
   }

   /** Drops the client after a failed call, so that the next call logs in again. */
   private synchronized void failed(Exception e) {
      _logger.warn("Query service call failed: " + e);
      _client = null;
   }

   private static List<Element> items(InputStream result) throws ClientException {
      Document document;
      try {
         document = newDocumentBuilderFactory().newDocumentBuilder().parse(result);
      } catch (ClientException e) {
         throw e;
      } catch (Exception e) {
         throw new ClientException("Cannot read the query result", e);
      }
      List<Element> items = new ArrayList<Element>();
      Element root = document.getDocumentElement();
      if (root != null) {
         for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && "item".equals(child.getLocalName())) {
               items.add((Element) child);
            }
         }
      }
      return items;
   }

   /** @return the value as an XQuery string literal */
   private static String literal(String value) {
      if (value == null) {
         return "()";
      }
      return "\"" + value.replace("&", "&amp;").replace("\"", "&quot;") + "\"";
   }

   private static String required(Properties settings, String key) {
      String value = settings.getProperty(key);
      if (value == null || value.trim().isEmpty()) {
         throw new IllegalStateException("Setting " + key + " is missing");
      }
      return value.trim();
   }

   /** The inventory-server session cookie as query-service login token. */
   private static class Ticket implements AuthenticationToken {

      private static final long serialVersionUID = 1L;

      private final String _cookie;

      Ticket(String cookie) {
         _cookie = cookie;
      }

      @Override
      public String getData() {
         return _cookie;
      }

      @Override
      public Type getType() {
         return Type.TICKET;
      }
   }

   /** Accepts the server whose certificate has the thumbprint of the configured one. */
   private static class PinnedThumbprint implements ThumbprintVerifier {

      private final String _thumbprint;

      PinnedThumbprint(X509Certificate certificate) {
         try {
            _thumbprint = SslUtil.computeCertificateThumbprint(certificate);
         } catch (Exception e) {
            throw new IllegalStateException("Cannot compute the certificate thumbprint", e);
         }
      }

      @Override
      public Result verify(String thumbprint) {
         return _thumbprint.equalsIgnoreCase(thumbprint) ? Result.MATCH : Result.MISMATCH;
      }

      @Override
      public void onSuccess(X509Certificate[] chain, String hostname, Result result,
            boolean selfSignedHost, boolean selfSignedAuth) {
      }
   }
}
