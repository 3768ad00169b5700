/*
 * Stand-in for the outside storage monitoring container's QueryMapper: reads storage-provider data
 * (registered providers, their documents and capabilities) from the query service.
 */
package com.vmware.vim.sms.qs;

import com.vmware.pbm.qs.QsConnection;
import com.vmware.vim.binding.sms.provider.VasaProviderInfo;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.sms.util.SmsLocalService;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Queries the query service through the SMS container's client. A provider is a VasaProviderInfo
 * document (uid, namespace); its documents are those whose qs:id ends in its uid.
 */
public class QueryMapper {

   private static final String PROVIDERS_QUERY =
         "<resultSet>{\n"
         + "   for $provider in collection()/VasaProviderInfo\n"
         + "   return <item><uid>{string($provider/uid)}</uid>"
         + "<namespace>{string($provider/namespace[last()])}</namespace></item>\n"
         + "}</resultSet>";

   private static final String DOCUMENTS_QUERY =
         "<resultSet>{\n"
         + "   if (collection()/VasaProviderInfo[uid = $uid][namespace = $namespace]) then\n"
         + "      for $document in collection()/*[tokenize(@qs:id, \":\")[last()] = $uid]\n"
         + "      return <item>{string($document/@qs:id)}</item>\n"
         + "   else ()\n"
         + "}</resultSet>";

   private static final String DOCUMENT_QUERY =
         "<resultSet>{\n"
         + "   for $document in collection()/*[@qs:id = $qsId]\n"
         + "   where collection()/VasaProviderInfo[uid = tokenize($document/@qs:id, \":\")[last()]]"
         + "[namespace = $namespace]\n"
         + "   return <item>{$document}</item>\n"
         + "}</resultSet>";

   private static final String NAMESPACES_QUERY =
         "<resultSet>{\n"
         + "   for $namespace in distinct-values(collection()/VasaProviderInfo/namespace)\n"
         + "   return <item>{$namespace}</item>\n"
         + "}</resultSet>";

   private static final String CAPABILITIES_QUERY =
         "<resultSet>{\n"
         + "   for $capability in collection()/StorageCapability[tokenize(@qs:id, \":\")[last()]"
         + " = collection()/VasaProviderInfo[namespace = $namespace]/uid]\n"
         + "   return <item><name>{string($capability/name)}</name>"
         + "<uniqueId>{string($capability/uniqueId)}</uniqueId>"
         + "<description>{string($capability/description)}</description></item>\n"
         + "}</resultSet>";

   private static final QueryMapper _instance = new QueryMapper();

   private QueryMapper() {
   }

   public static QueryMapper getInstance() {
      return _instance;
   }

   /**
    * @return the registered vendor providers, as VasaProviderInfo objects (a provider listing more
    *         than one namespace with the last of them)
    */
   public Object[] retrieveVendorProviderInfo() throws ClientException {
      List<VasaProviderInfo> providers = new ArrayList<VasaProviderInfo>();
      for (Element item : qs().query(PROVIDERS_QUERY)) {
         VasaProviderInfo provider = new VasaProviderInfo();
         provider.setUid(QsConnection.childText(item, "uid"));
         provider.setNamespace(QsConnection.childText(item, "namespace"));
         providers.add(provider);
      }
      return providers.toArray();
   }

   /**
    * @return the query-service ids of the documents of the provider, none when the provider does
    *         not have the namespace; the query service keeps no deleted documents, so
    *         includeDeleted changes nothing
    */
   public List<URI> retrieveAllDocuments(String providerUid, String namespace,
         boolean includeDeleted) throws ClientException {
      List<URI> qsIds = new ArrayList<URI>();
      for (Element item : qs().query(DOCUMENTS_QUERY, "uid", providerUid,
            "namespace", namespace)) {
         qsIds.add(URI.create(item.getTextContent()));
      }
      return qsIds;
   }

   /**
    * @return a copy of the document with that qs:id, if its provider has the namespace; else null
    */
   public Document retrieveVasaDocumentByQsId(URI qsId, String namespace)
         throws ClientException {
      List<Element> items = qs().query(DOCUMENT_QUERY, "qsId", qsId.toString(),
            "namespace", namespace);
      Element root = items.isEmpty() ? null : QsConnection.firstChildElement(items.get(0));
      if (root == null) {
         return null;
      }
      try {
         Document document =
               QsConnection.newDocumentBuilderFactory().newDocumentBuilder().newDocument();
         document.appendChild(document.importNode(root, true));
         return document;
      } catch (ParserConfigurationException e) {
         throw new ClientException("Cannot copy the document " + qsId, e);
      }
   }

   /**
    * @return the namespaces of the registered providers
    */
   public String[] retrieveProviderNamespaces() throws ClientException {
      List<String> namespaces = new ArrayList<String>();
      for (Element item : qs().query(NAMESPACES_QUERY)) {
         namespaces.add(item.getTextContent());
      }
      return namespaces.toArray(new String[0]);
   }

   /**
    * @return per namespace, the capabilities its providers expose, each a map with the keys
    *         "name", "uniqueId" and "description"
    */
   @SuppressWarnings("rawtypes")
   public Map<String, List> queryProviderCapabilities(String[] namespaces)
         throws ClientException {
      Map<String, List> capabilities = new LinkedHashMap<String, List>();
      for (String namespace : namespaces) {
         List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
         for (Element item : qs().query(CAPABILITIES_QUERY, "namespace", namespace)) {
            HashMap<String, String> capability = new HashMap<String, String>();
            for (String key : new String[] {"name", "uniqueId", "description"}) {
               capability.put(key, QsConnection.childText(item, key));
            }
            list.add(capability);
         }
         capabilities.put(namespace, list);
      }
      return capabilities;
   }

   private static QsConnection qs() {
      return SmsLocalService.getInstance().getQsConnection();
   }
}
