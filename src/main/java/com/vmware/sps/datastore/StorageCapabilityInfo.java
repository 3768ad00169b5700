/*
 * Holds one label capability's label, description and capability moId, plus the
 * StorageLabelCapability.Information it was built from, if any. Label and description are copied
 * once at construction, while the datastore list is read from the Information on each call.
 */
package com.vmware.sps.datastore;

import com.vmware.vim.binding.sps.datastore.StorageLabelCapability;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Helper class for {@link StorageCapabilityService} implementation to keep pojo
 *
 */
public class StorageCapabilityInfo {
   private StorageLabelCapability.Information _information;
   private String _label;
   private String _description;
   private String _moId;//capability moId, e.g. customCapability-<id> for custom labels

   /**
    * information must be non-null, because its label and description are read here.
    */
   public StorageCapabilityInfo(StorageLabelCapability.Information information, String storageCapMoId) {
      _information = information;
      _label = information.getLabel();
      _description = information.getDescription();
      _moId = storageCapMoId;
   }

   /**
    * This constructor leaves the Information null, so getInformation and getDatastore both return
    * null for instances made this way.
    */
   public StorageCapabilityInfo(String label, String desc, String storageCapMoId) {
      _label = label;
      _description = desc;
      _moId = storageCapMoId;
   }

   public String getLabel() {
      return _label;
   }

   public String getDescription() {
      return _description;
   }
   public StorageLabelCapability.Information getInformation() {
      return _information;
   }

   /**
    * Returns null rather than an empty array when there is no Information, so callers must check
    * for null.
    */
   public ManagedObjectReference[] getDatastore() {
      if(_information != null)
         return _information.getDatastore();
      else
         return null;
   }

   public String getMoId() {
      return _moId;
   }
}
