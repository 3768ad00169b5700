package com.vmware.sps.qs;

import com.vmware.sps.datastore.StorageCapabilityInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Hands out the query result callbacks. They keep no state, so each kind is shared.
 */
public class QsQueryResultCallbackFactory {

   /**
    * Built once with the factory; each getter returns the same object on every call.
    */
   private final QsQueryResultCallback<StorageCapabilityInfo[]> _storageCapExtractor =
         new StorageCapabilityExtractor();
   private final QsQueryResultCallback<ManagedObjectReference[]> _storagePodIdExtractor =
         new StoragePodIdExtractor();
   /**
    * ItemContentGetter and EntityPropertyGetter keep nothing between calls, so one instance each
    * serves all queries, concurrent ones too.
    */
   private final QsQueryResultCallback<String[]> _itemContentGetter = new ItemContentGetter();
   private final QsQueryResultCallback<String> _entityPropertyGetter = new EntityPropertyGetter();

   /**
    * @return the callback giving the label capabilities of the items
    */
   public QsQueryResultCallback<StorageCapabilityInfo[]> getStorageCapExtractor() {
      return _storageCapExtractor;
   }

   /**
    * @return the callback giving the datastores named in the result
    */
   public QsQueryResultCallback<ManagedObjectReference[]> getStoragePodIdExtractor() {
      return _storagePodIdExtractor;
   }

   /**
    * @return the callback giving the text of every item
    */
   public QsQueryResultCallback<String[]> getItemContentGetter() {
      return _itemContentGetter;
   }

   /**
    * @return the callback giving the text of the first item, or null
    */
   public QsQueryResultCallback<String> getEntityPropertyGetter() {
      return _entityPropertyGetter;
   }
}
