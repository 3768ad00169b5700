/*
 * Stand-in for the outside class com.vmware.vim.storage.common.util.XmlParser: XPath look-ups on
 * a loaded DOM document.
 */
package com.vmware.vim.storage.common.util;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Answers XPath look-ups on a document.
 */
public class XmlParser {

   private final XPath _xpath = XPathFactory.newInstance().newXPath();
   private Document _document;

   /**
    * Makes the given document the one looked up.
    */
   public void loadDocument(Document document) {
      _document = document;
   }

   /**
    * @param xpath path evaluated against the context node, e.g. "resultSet" or "/Queries/Foo"
    * @param context the context node; null means the loaded document
    * @return the first matching node, or null when none matches
    */
   public Node getNode(String xpath, Node context) throws XPathExpressionException {
      Node start = context == null ? _document : context;
      if (start == null) {
         throw new IllegalStateException("No document loaded");
      }
      return (Node) _xpath.evaluate(xpath, start, XPathConstants.NODE);
   }
}
