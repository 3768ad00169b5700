/*
 * Stand-in for the outside storage monitoring container's DocumentHandler: builds and prints the
 * DOM documents it keeps storage-provider data in. A document's root element is named after the
 * resource type and carries the query-service id (qs:id) and the provider namespace.
 */
package com.vmware.vim.sms.provider.vasa.doc;

import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class DocumentHandler {

   public static final String QS_NAMESPACE = "urn:vmware:queryservice";
   public static final String QS_PREFIX = "qs";
   public static final String PROVIDER_NAMESPACE_ATTRIBUTE = "providerNamespace";

   private static Log _logger = LogFactory.getLog(DocumentHandler.class);

   private DocumentHandler() {
   }

   /**
    * @return the document as XML text, without XML declaration
    */
   public static String getXML(Document document) throws TransformerException {
      TransformerFactory factory = TransformerFactory.newInstance();
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
      Transformer transformer = factory.newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter xml = new StringWriter();
      transformer.transform(new DOMSource(document), new StreamResult(xml));
      return xml.toString();
   }

   /**
    * Creates a document whose root element is named type, with the attributes qs:id = qsId and
    * providerNamespace = namespace, holding a copy of content if given.
    *
    * @return the document, or null when it cannot be created
    */
   public static Document getRootNode(String type, String qsId, String namespace, Node content) {
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         Document document = factory.newDocumentBuilder().newDocument();
         Element root = document.createElementNS(null, type);
         root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
               XMLConstants.XMLNS_ATTRIBUTE + ":" + QS_PREFIX, QS_NAMESPACE);
         root.setAttributeNS(QS_NAMESPACE, QS_PREFIX + ":id", qsId);
         root.setAttributeNS(null, PROVIDER_NAMESPACE_ATTRIBUTE, namespace);
         document.appendChild(root);
         if (content != null) {
            root.appendChild(document.importNode(content, true));
         }
         return document;
      } catch (ParserConfigurationException | RuntimeException e) {
         _logger.error("Cannot create document of type " + type + " for " + qsId, e);
         return null;
      }
   }
}
