/*
 * Stand-in for the outside storage monitoring container's QueryMapper: reads storage-provider data
 * (registered providers, their documents and capabilities) from the query service.
 */
package com.vmware.vim.sms.qs;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Query-service seam: every query fails until the query-service part is written.
 */
public class QueryMapper {

   private static final QueryMapper _instance = new QueryMapper();

   private QueryMapper() {
   }

   public static QueryMapper getInstance() {
      return _instance;
   }

   /**
    * @return the registered vendor providers, as VasaProviderInfo objects
    */
   public Object[] retrieveVendorProviderInfo() {
      throw new UnsupportedOperationException("needs the query service");
   }

   /**
    * @return the query-service ids of the documents of the provider in the namespace
    */
   public List<URI> retrieveAllDocuments(String providerUid, String namespace,
         boolean includeDeleted) {
      throw new UnsupportedOperationException("needs the query service");
   }

   public Document retrieveVasaDocumentByQsId(URI qsId, String namespace) {
      throw new UnsupportedOperationException("needs the query service");
   }

   /**
    * @return the namespaces of the registered providers
    */
   public String[] retrieveProviderNamespaces() {
      throw new UnsupportedOperationException("needs the query service");
   }

   /**
    * @return per namespace, the capabilities its providers expose, each a map with key "name"
    */
   @SuppressWarnings("rawtypes")
   public Map<String, List> queryProviderCapabilities(String[] namespaces) {
      throw new UnsupportedOperationException("needs the query service");
   }
}
