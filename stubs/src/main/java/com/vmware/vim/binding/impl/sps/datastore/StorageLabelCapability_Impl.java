/*
 * Stand-in for the outside binding class StorageLabelCapability_Impl: holds the data object behind
 * the nested StorageLabelCapability.Information.
 */
package com.vmware.vim.binding.impl.sps.datastore;

import com.vmware.vim.binding.sps.datastore.StorageLabelCapability;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class StorageLabelCapability_Impl {

   public static class InformationImpl implements StorageLabelCapability.Information {

      private static final long serialVersionUID = 1L;

      private ManagedObjectReference _capability;
      private String _label;
      private String _description;
      private ManagedObjectReference[] _datastore;

      public InformationImpl() {
      }

      @Override
      public ManagedObjectReference getCapability() {
         return _capability;
      }

      @Override
      public void setCapability(ManagedObjectReference capability) {
         _capability = capability;
      }

      @Override
      public String getLabel() {
         return _label;
      }

      @Override
      public void setLabel(String label) {
         _label = label;
      }

      @Override
      public String getDescription() {
         return _description;
      }

      @Override
      public void setDescription(String description) {
         _description = description;
      }

      @Override
      public ManagedObjectReference[] getDatastore() {
         return _datastore;
      }

      @Override
      public void setDatastore(ManagedObjectReference[] datastore) {
         _datastore = datastore;
      }
   }
}
