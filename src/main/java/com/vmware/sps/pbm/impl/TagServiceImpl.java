/*
 * Lists the tags attached to an object as category and tag name pairs, and offers static helpers
 * to create categories and tags, find them by exact name and attach tags to a datastore. Each
 * method gets the tag manager or the VMOMI client from SpsQsProvider and keeps no state of its own
 * apart from the logger. The helpers feed one another: a category reference from createCategory or
 * findMorForCategory is what createTag and findMorForTag take, and the tag references they return
 * are what attachTagsToDatastore attaches.
 */
package com.vmware.sps.pbm.impl;

import com.vmware.sps.pbm.TagInformation;
import com.vmware.sps.pbm.TagService;
import com.vmware.sps.qs.QsQueryTemplate;
import com.vmware.sps.qs.SpsQsProvider;
import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.dataservice.fault.URINotFoundFault;
import com.vmware.vim.binding.dataservice.tagging.Category;
import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.dataservice.tagging.Tag;
import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.impl.dataservice.tagging.CategoryInfoImpl;
import com.vmware.vim.binding.impl.dataservice.tagging.TagInfoImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.client.exception.ClientException;
import com.vmware.vim.vmomi.core.Future;

import java.net.URI;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/// Implementation of <code>TagService interface</code>
/**
 * Provides implementation of TagService interface methods:
 * 1. getAssociatedTags
 * 2. Helper methods
 *
 */
public class TagServiceImpl implements TagService
{
   // To keep track of logs.
   private static Log _logger = LogFactory.getLog(TagServiceImpl.class);

   /*
    * (non-Javadoc)
    * 
    * @see TagService#getAssociatedTags(URI)
    */
   @Override
   public TagInformation[] getAssociatedTags(URI objUri) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("Object uri to query tag: " + objUri);
      }
      // Failures are caught below and only logged, so the tags gathered before an error are still
      // returned, and an object with no tags gives an empty array rather than null.
      ArrayList<TagInformation> tagInfoList = new ArrayList<TagInformation>();
      try {
         Client client = SpsQsProvider.getVmomiClient();
         TagManager tagManager = SpsQsProvider.getTagManager();
         // A null result from the tag manager is treated the same as no attached tags.
         ManagedObjectReference[] tagMorefs = tagManager.queryAttachedTags(objUri);
         if (tagMorefs != null) {
            for (ManagedObjectReference tagMoRef : tagMorefs) {
               Tag tag = client.createStub(Tag.class, tagMoRef);
               // Each remote read takes a new future that is passed to the call and then blocked
               // on with get(). Every tag therefore costs three round trips in sequence: tag info,
               // category reference, category info.
               Future<Object> tagInfoFuture = (Future<Object>)new ClientFutureImpl();
               tag.getInfo(tagInfoFuture);
               TagInfo tagInfo = (TagInfo)tagInfoFuture.get();
               // Tag name
               String tagName = tagInfo.getName();
               Future<Object> tagCategoryFuture = (Future<Object>)new ClientFutureImpl();
               tag.getCategory(tagCategoryFuture);
               // getCategory gives only a reference, so a second stub is built over it to read the
               // category's name.
               ManagedObjectReference categoryMoRef = (ManagedObjectReference)tagCategoryFuture.get();
               Category category = client.createStub(Category.class, categoryMoRef);

               Future<Object> categoryInfoFuture = (Future<Object>)new ClientFutureImpl();
               category.getInfo(categoryInfoFuture);
               CategoryInfo catInfo = (CategoryInfo)categoryInfoFuture.get();
               // Tag category name
               String categoryName = catInfo.getName();
               TagInformation tagInfoObj = new TagInformation(categoryName, tagName);
               if (_logger.isDebugEnabled()) {
                  _logger.debug("Found tag " + tagName + " catetory " + categoryName);
               }
               tagInfoList.add(tagInfoObj);
            }
         }
      }
      catch (InterruptedException e) {
         _logger.error("Failed to fetch tag category.", e);
      }
      catch (ExecutionException e) {
         _logger.error("Failed to fetch tag category.", e);
      }
      catch (ClientException e) {
         _logger.error("Failed to fetch tag category.", e);
      }
      catch (URINotFoundFault e) {
         _logger.error("Failed to fetch tag category.", e);
      }
      // A zero-length array argument makes toArray allocate an array of exactly the list's size.
      return tagInfoList.toArray(new TagInformation[0]);
   }

   /**
    * Create a category in tag manager.
    * 
    * @param categoryInfo
    *           category info object.
    * @return MOR for the newly created category.
    * @throws AlreadyExistsFault
    *            Indicates if the tag or category with the given name already
    *            exists.
    */
   public static ManagedObjectReference createCategory(CategoryInfo categoryInfo)
            throws AlreadyExistsFault {
      TagManager tagManager = SpsQsProvider.getTagManager();
      // An AlreadyExistsFault from the tag manager reaches the caller unchanged.
      return tagManager.createCategory(categoryInfo);
   }

   /**
    * Builds an unsaved category descriptor for createCategory. Cardinality is always multiple, and
    * the description is left unset when null is passed.
    */
   public static CategoryInfo createCategoryInfoObj(String categoryName,
            String description) {
      CategoryInfoImpl categoryInfo = new CategoryInfoImpl();
      categoryInfo.setName(categoryName);
      categoryInfo.setCardinality(CategoryInfo.Cardinality.multiple);
      if (description != null) {
         categoryInfo.setDescription(description);
      }
      return categoryInfo;
   }

   /**
    * Returns MOR of the category having the name of categoryInfo, null if no
    * such category exists.
    * 
    * @param categoryInfo
    */
   public static ManagedObjectReference findMorForCategory(CategoryInfo categoryInfo) {
      TagManager tagManager = SpsQsProvider.getTagManager();
      if (tagManager == null) {
         _logger.error("Cannot access Tag manager. "
                  + "Unable to find Mor for" + "cataegory "
                  + categoryInfo.getName());
         return null;
      }
      // A null enumeration is logged and gives null, the same result as a name that matches no
      // category.
      ManagedObjectReference[] categories = tagManager.enumerateCategories();
      if (categories == null) {
         _logger.error("Cannot enumerate Tag cat"
                  + "egories. Unable to find Mor for" + "cataegory "
                  + categoryInfo.getName());
         return null;
      }
      // Linear scan with one blocking getInfo call per category, so the cost grows with the number
      // of categories on the server.
      for (ManagedObjectReference categoryMoref : categories) {
         Category category = SpsQsProvider.getVmomiClient().createStub(Category.class,
                  categoryMoref);
         CategoryInfo existingCategoryInfo = category.getInfo();
         // The name must be equal to the wanted one; the first match wins.
         if (existingCategoryInfo != null
                  && existingCategoryInfo.getName().equals(categoryInfo.getName())) {
            return categoryMoref;
         }
      }
      return null;
   }

   /**
    * Returns MOR of the tag in the given category having the name of
    * tagInfo. Returns null if no such tag exists.
    * 
    * @param categoryMoref
    * @param tagInfo
    */
   public static ManagedObjectReference findMorForTag(
            ManagedObjectReference categoryMoref, TagInfo tagInfo) {
      TagManager tagManager = SpsQsProvider.getTagManager();
      if (tagManager == null) {
         _logger.error("Cannot access Tag manager. "
                  + "Unable to find Mor for tag "
                  + tagInfo.getName());
         return null;
      }
      // Only tags inside the given category are searched, so a tag with the same name in another
      // category is never returned.
      ManagedObjectReference[] tags = tagManager.queryTagsByCategory(categoryMoref);
      // A category without tags has no such tag.
      if (tags == null) {
         return null;
      }
      for (ManagedObjectReference tagMoref : tags) {
         Tag tag = SpsQsProvider.getVmomiClient().createStub(Tag.class, tagMoref);
         TagInfo existingTagInfo = tag.getInfo();
         // Same exact-name matching as for categories; the first matching tag in the category is
         // returned.
         if (existingTagInfo.getName().equals(tagInfo.getName())) {
            return tagMoref;
         }
      }
      return null;
   }

   /**
    * Attach tag to datastore.
    * 
    * @param datastoreMoref
    * @param tagMorefs
    * @throws Exception
    */
   public static void attachTagsToDatastore(ManagedObjectReference datastoreMoref,
            ManagedObjectReference[] tagMorefs) throws Exception {
      TagManager tagManager = SpsQsProvider.getTagManager();
      if (tagManager == null) {
         _logger.error("Cannot access TagManager. "
                  + "Unable to attach tags to "
                  + "datastore " + datastoreMoref.getValue());
         return;
      }
      // The datastore reference is turned into a query-service identifier before it can be used as
      // the object URI. A malformed identifier makes new URI throw, and that exception propagates
      // through the throws clause.
      String uriStr = QsQueryTemplate.getQsIdFromMoRef(datastoreMoref);
      URI dsUri = new URI(uriStr);
      tagManager.attachTagsToObject(dsUri, tagMorefs);
   }

   /**
    * The tag is created through a stub of the category itself, so it belongs to that category. An
    * AlreadyExistsFault is passed on to the caller.
    */
   public static ManagedObjectReference createTag(ManagedObjectReference categoryMoref,
            String tagName, String tagDescription) throws AlreadyExistsFault {
      TagInfo tagInfo = new TagInfoImpl(tagName, tagDescription);
      Category category = SpsQsProvider.getVmomiClient().createStub(
               Category.class, categoryMoref);
      return category.createTag(tagInfo);
   }
}
