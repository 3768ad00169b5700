/*
 * Stand-in for the outside binding type ExtendedElementDescription: a label and summary for a
 * vendor, a capability or a property, with an optional message catalog key and argument.
 */
package com.vmware.vim.binding.pbm;

import java.io.Serializable;

public class ExtendedElementDescription implements Serializable {

   private static final long serialVersionUID = 1L;

   private String _label;
   private String _summary;
   private String _key;
   private String _messageCatalogKeyPrefix;
   private Object _messageArg;

   public ExtendedElementDescription() {
   }

   public ExtendedElementDescription(String label, String summary, String key,
         String messageCatalogKeyPrefix, Object messageArg) {
      _label = label;
      _summary = summary;
      _key = key;
      _messageCatalogKeyPrefix = messageCatalogKeyPrefix;
      _messageArg = messageArg;
   }

   public String getLabel() {
      return _label;
   }

   public void setLabel(String label) {
      _label = label;
   }

   public String getSummary() {
      return _summary;
   }

   public void setSummary(String summary) {
      _summary = summary;
   }

   public String getKey() {
      return _key;
   }

   public void setKey(String key) {
      _key = key;
   }

   public String getMessageCatalogKeyPrefix() {
      return _messageCatalogKeyPrefix;
   }

   public void setMessageCatalogKeyPrefix(String messageCatalogKeyPrefix) {
      _messageCatalogKeyPrefix = messageCatalogKeyPrefix;
   }

   public Object getMessageArg() {
      return _messageArg;
   }

   public void setMessageArg(Object messageArg) {
      _messageArg = messageArg;
   }
}
