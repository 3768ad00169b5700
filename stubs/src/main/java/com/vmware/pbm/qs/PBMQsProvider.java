/*
 * Stand-in for the outside profile-based management container's PBMQsProvider: a named provider
 * through which the container publishes small pieces of content to the query service (such as
 * whether the upgrade of old data is still required) and reads them back.
 */
package com.vmware.pbm.qs;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.vim.query.client.exception.ClientException;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A piece of content is one document of the provider:
 * <pre>
 * &lt;PbmQsContent xmlns="urn:vim25" qs:id="urn:vmomi:PbmQsContent:NAME.ID:SERVER_GUID"&gt;
 *    &lt;provider&gt;NAME&lt;/provider&gt;&lt;id&gt;ID&lt;/id&gt;
 *    &lt;type&gt;TYPE&lt;/type&gt;&lt;value&gt;CONTENT&lt;/value&gt;
 * &lt;/PbmQsContent&gt;
 * </pre>
 * (NAME and ID URL-encoded in the qs:id, SERVER_GUID the container's). The documents belong to the
 * query-service provider of product PBM whose uuid is derived from the container's server GUID and
 * the provider name, so that it stays the same across restarts.
 */
public class PBMQsProvider {

   private static final String PRODUCT = "PBM";
   private static final String ROOT = "PbmQsContent";

   private static final String CONTENT_QUERY =
         "<resultSet>{\n"
         + "   for $content in collection()/PbmQsContent[tokenize(@qs:id, \":\")[last()] = $server]"
         + "[provider = $provider][id = $id]\n"
         + "   return <item>{string($content/value)}</item>\n"
         + "}</resultSet>";

   private static Log _logger = LogFactory.getLog(PBMQsProvider.class);

   private final String _name;
   private final boolean _register;
   private boolean _registered;

   /**
    * @param name the provider name
    * @param register whether the provider is to be registered with the query service, when it is
    *        not yet, before its first content is published
    */
   public PBMQsProvider(String name, boolean register) {
      _name = name;
      _register = register;
   }

   /**
    * Stores the content in the query service, replacing content of the same id.
    */
   public synchronized void addContent(String id, String type, String content)
         throws ClientException {
      PbmLocalService container = PbmLocalService.getInstance();
      QsConnection qs = container.getQsConnection();
      String providerUuid = UUID.nameUUIDFromBytes((container.getServerGuid() + "/" + _name)
            .getBytes(StandardCharsets.UTF_8)).toString();
      if (_register && !_registered) {
         qs.registerProvider(PRODUCT, providerUuid);
         _registered = true;
      }
      URI qsId = URI.create("urn:vmomi:" + ROOT + ":" + encode(_name) + "." + encode(id) + ":"
            + container.getServerGuid());
      qs.post(providerUuid, qsId, createDocument(qsId, id, type, content));
      _logger.info("Provider " + _name + " stored " + type + " content " + id + " = " + content
            + " in the query service");
   }

   /**
    * @return the content of that id stored in the query service, or null when there is none
    */
   public String getContent(String id) throws ClientException {
      PbmLocalService container = PbmLocalService.getInstance();
      List<Element> items = container.getQsConnection().query(CONTENT_QUERY,
            "server", container.getServerGuid(), "provider", _name, "id", id);
      return items.isEmpty() ? null : items.get(0).getTextContent();
   }

   private Document createDocument(URI qsId, String id, String type, String content)
         throws ClientException {
      Document document;
      try {
         document = QsConnection.newDocumentBuilderFactory().newDocumentBuilder().newDocument();
      } catch (ParserConfigurationException e) {
         throw new ClientException("Cannot create the document of " + qsId, e);
      }
      Element root = document.createElementNS(QsConnection.DEFAULT_NAMESPACE, ROOT);
      root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:qs",
            QsConnection.QS_NAMESPACE);
      root.setAttributeNS(QsConnection.QS_NAMESPACE, "qs:id", qsId.toString());
      document.appendChild(root);
      String[][] children = {{"provider", _name}, {"id", id}, {"type", type}, {"value", content}};
      for (String[] child : children) {
         Element element = document.createElementNS(QsConnection.DEFAULT_NAMESPACE, child[0]);
         element.setTextContent(child[1]);
         root.appendChild(element);
      }
      return document;
   }

   private static String encode(String part) {
      return URLEncoder.encode(part, StandardCharsets.UTF_8);
   }
}
