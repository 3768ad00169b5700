/*
 * Stand-in program part (the inventory server and query service can't be had): a tag category of
 * the stand-in query service.
 */
package com.vmware.vim.stubserver;

import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.dataservice.tagging.Category;
import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.impl.dataservice.tagging.CategoryInfoImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * Made by the tag manager, which keeps its tags; its name, description and cardinality do not
 * change.
 */
final class QsCategory extends ManagedObjectBase implements Category {

   private final QsTagManager _tagManager;
   private final Sessions _sessions;
   private final String _name;
   private final String _description;
   private final CategoryInfo.Cardinality _cardinality;

   QsCategory(String moId, String instanceUuid, QsTagManager tagManager, Sessions sessions,
         String name, String description, CategoryInfo.Cardinality cardinality) {
      super(moId, instanceUuid);
      _tagManager = tagManager;
      _sessions = sessions;
      _name = name;
      _description = description;
      _cardinality = cardinality;
   }

   @Override
   public CategoryInfo getInfo() {
      _sessions.requireQueryServiceLogin(_getRef());
      CategoryInfoImpl info = new CategoryInfoImpl();
      info.setName(_name);
      info.setDescription(_description);
      info.setCardinality(_cardinality);
      return info;
   }

   @Override
   public void getInfo(Future<? super CategoryInfo> result) {
      result.set(getInfo());
   }

   @Override
   public ManagedObjectReference createTag(TagInfo info) throws AlreadyExistsFault {
      _sessions.requireQueryServiceLogin(_getRef());
      return _tagManager.createTag(this, info);
   }

   String getName() {
      return _name;
   }

   /** @return the id of the category's document */
   String getQsId() {
      return "urn:vmomi:" + _getRef().getType() + ":" + _getRef().getValue() + ":"
            + _getRef().getServerGuid();
   }

   /** @return the category's document */
   String toXml() {
      StringBuilder xml = new StringBuilder();
      xml.append("<qs:Category xmlns:qs=\"").append(DocumentStore.QS_NAMESPACE)
            .append("\" qs:id=\"").append(QsTagManager.escape(getQsId())).append("\">");
      xml.append("<qs:name>").append(QsTagManager.escape(_name)).append("</qs:name>");
      if (_description != null) {
         xml.append("<qs:description>").append(QsTagManager.escape(_description))
               .append("</qs:description>");
      }
      if (_cardinality != null) {
         xml.append("<qs:cardinality>").append(_cardinality.name()).append("</qs:cardinality>");
      }
      return xml.append("</qs:Category>").toString();
   }
}
