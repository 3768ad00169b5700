/*
 * Mutable holder that pairs a datastore reference with its system label and custom label; the
 * service's batch fetch methods return arrays of these.
 */
package com.vmware.sps.datastore;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Nothing is checked on set, so any field may be null, including the datastore when a caller never
 * sets it.
 */
public class DatastoreCapabilityData {
   private String _systemLabel;
   private String _customLabel;
   private ManagedObjectReference _datastore;

   public void setSystemLabel(String systemLabel) {
      _systemLabel = systemLabel;
   }
   public String getSystemLabel() {
      return _systemLabel;
   }
   public void setCustomLabel(String customLabel) {
      _customLabel = customLabel;
   }
   public String getCustomLabel() {
      return _customLabel;
   }
   public void setDatastore(ManagedObjectReference datastore) {
      _datastore = datastore;
   }
   public ManagedObjectReference getDatastore() {
      return _datastore;
   }
}
