package com.vmware.sps.util;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads an XML resource from the class path and answers XPath look-ups on it.
 */
public class XmlParser {

   private final com.vmware.vim.storage.common.util.XmlParser _parser =
         new com.vmware.vim.storage.common.util.XmlParser();

   /**
    * Parses a class path resource, e.g. "com/vmware/sps/qs/queries.xml".
    */
   public void loadResource(String classpathPath) throws Exception {
      // Tests and containers may set a context class loader that sees resources the defining
      // loader does not, so it is tried first. The defining loader is used only when the thread
      // has none.
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      if (loader == null) {
         loader = XmlParser.class.getClassLoader();
      }
      InputStream in = loader.getResourceAsStream(classpathPath);
      // getResourceAsStream gives null rather than throwing for a missing resource. This turns it
      // into an error that names the path.
      if (in == null) {
         throw new IllegalArgumentException("Resource not found on the class path: " + classpathPath);
      }
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         // Any DOCTYPE makes the parse fail, so a resource cannot pull in external entities. The
         // feature name is the Apache parser's, and setFeature throws if the platform parser does
         // not know it.
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         Document document = factory.newDocumentBuilder().parse(in);
         _parser.loadDocument(document);
      } finally {
         // Closed in finally, so the stream is released even when parsing fails.
         in.close();
      }
   }

   /**
    * @param xpath path evaluated against the context node
    * @param context the context node; null means the document
    * @return the first matching node, or null when none matches
    */
   public Node getNode(String xpath, Node context) throws Exception {
      return _parser.getNode(xpath, context);
   }

   /**
    * @return the text content of the first node matching the path, or null when none matches
    */
   public String getString(String xpath, Node context) throws Exception {
      Node node = getNode(xpath, context);
      // No match gives null rather than an empty string, so callers can tell a missing node from
      // an empty one.
      return node == null ? null : node.getTextContent();
   }
}
