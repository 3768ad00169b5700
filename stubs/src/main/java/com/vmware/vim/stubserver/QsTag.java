/*
 * Stand-in program part (the inventory server and query service can't be had): a tag of the
 * stand-in query service, in one category.
 */
package com.vmware.vim.stubserver;

import com.vmware.vim.binding.dataservice.tagging.Tag;
import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.impl.dataservice.tagging.TagInfoImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

import java.net.URI;
import java.util.List;

/**
 * Made by a category; its name and description do not change. The tag manager keeps the objects
 * it is attached to.
 */
final class QsTag extends ManagedObjectBase implements Tag {

   private final Sessions _sessions;
   private final QsCategory _category;
   private final String _name;
   private final String _description;

   QsTag(String moId, String instanceUuid, Sessions sessions, QsCategory category, String name,
         String description) {
      super(moId, instanceUuid);
      _sessions = sessions;
      _category = category;
      _name = name;
      _description = description;
   }

   @Override
   public TagInfo getInfo() {
      _sessions.requireQueryServiceLogin(_getRef());
      return new TagInfoImpl(_name, _description);
   }

   @Override
   public void getInfo(Future<? super TagInfo> result) {
      result.set(getInfo());
   }

   @Override
   public void getCategory(Future<? super ManagedObjectReference> result) {
      _sessions.requireQueryServiceLogin(_getRef());
      result.set(_category._getRef());
   }

   QsCategory getOwner() {
      return _category;
   }

   String getName() {
      return _name;
   }

   /** @return the id of the tag's document */
   String getQsId() {
      return "urn:vmomi:" + _getRef().getType() + ":" + _getRef().getValue() + ":"
            + _getRef().getServerGuid();
   }

   /** @return the tag's document, listing the objects it is attached to */
   String toXml(List<URI> attachedTo) {
      StringBuilder xml = new StringBuilder();
      xml.append("<qs:Tag xmlns:qs=\"").append(DocumentStore.QS_NAMESPACE)
            .append("\" qs:id=\"").append(QsTagManager.escape(getQsId())).append("\">");
      xml.append("<qs:name>").append(QsTagManager.escape(_name)).append("</qs:name>");
      if (_description != null) {
         xml.append("<qs:description>").append(QsTagManager.escape(_description))
               .append("</qs:description>");
      }
      xml.append("<qs:category>").append(QsTagManager.escape(_category.getQsId()))
            .append("</qs:category>");
      for (URI object : attachedTo) {
         xml.append("<qs:attachedTo>").append(QsTagManager.escape(object.toString()))
               .append("</qs:attachedTo>");
      }
      return xml.append("</qs:Tag>").toString();
   }
}
