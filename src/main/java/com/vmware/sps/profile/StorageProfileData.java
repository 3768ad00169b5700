/*
 * Mutable holder for one storage profile: its config info, system and custom labels, timestamps,
 * associated VMs and disks, and managed object id. The VM and disk lists are wrapped as
 * synchronized lists when set. The array accessors copy them while holding each list's lock.
 * setAllVM and setAllDisk must therefore run before getAllVMAsArray or getAllDiskAsArray, which
 * would otherwise synchronize on null and throw NullPointerException.
 */
package com.vmware.sps.profile;

import com.vmware.vim.binding.impl.sps.profile.StorageProfile_Impl;
import com.vmware.vim.binding.impl.sps.profile.VirtualMachineDiskImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class StorageProfileData {
   private StorageProfile_Impl.ConfigInfoImpl _configInfo;
   private String[]                           _systemLabel;
   private String[]                           _customLabel;
   private Calendar                           _createdTime;
   private Calendar                           _modifiedTime;
   private List<ManagedObjectReference>       _allVM;
   private List<VirtualMachineDiskImpl>       _allDisk;
   private String                             _moId;

   public StorageProfileData() {
   }

   public void setConfigInfoImpl(
      StorageProfile_Impl.ConfigInfoImpl configInfoImpl) {
      _configInfo = configInfoImpl;
   }

   public StorageProfile_Impl.ConfigInfoImpl getConfigInfoImpl() {
      return _configInfo;
   }

   public void setSystemLabel(String[] systemLabel) {
      _systemLabel = systemLabel;
   }

   public String[] getSystemLabel() {
      return _systemLabel;
   }

   public void setCustomLabel(String[] customLabel) {
      _customLabel = customLabel;
   }

   public String[] getCustomLabel() {
      return _customLabel;
   }

   public void setCreatedTime(Calendar createdTime) {
      _createdTime = createdTime;
   }

   public Calendar getCreatedTime() {
      return _createdTime;
   }

   public void setModifiedTime(Calendar modifiedTime) {
      _modifiedTime = modifiedTime;
   }

   public Calendar getModifiedTime() {
      return _modifiedTime;
   }

   public void setAllVM(List<ManagedObjectReference> allVM) {
      // The synchronized wrapper is backed by the passed list and locks on itself, so changes made
      // through the original list reference do not take that lock.
      _allVM = Collections.synchronizedList(allVM);
   }

   public List<ManagedObjectReference> getAllVM() {
      return _allVM;
   }

   public ManagedObjectReference[] getAllVMAsArray() {
      ManagedObjectReference[] allVMAsArray;
      // Holding the wrapper's lock makes size() and toArray() one step. Without it, a concurrent
      // add could make toArray allocate a new array that is ignored here, so the returned array
      // would be left full of nulls.
      synchronized (_allVM) {
         allVMAsArray = new ManagedObjectReference[_allVM.size()];
         _allVM.toArray(allVMAsArray);
      }
      return allVMAsArray;
   }

   public void setAllDisk(List<VirtualMachineDiskImpl> allDisk) {
      _allDisk = Collections.synchronizedList(allDisk);
   }

   public List<VirtualMachineDiskImpl> getAllDisk() {
      return _allDisk;
   }

   public void setMoId(String moId) {
      _moId = moId;
   }

   public String getMoId() {
      return _moId;
   }

   public VirtualMachineDiskImpl[] getAllDiskAsArray() {
      VirtualMachineDiskImpl[] allDiskAsArray;
      synchronized (_allDisk) {
         allDiskAsArray = new VirtualMachineDiskImpl[_allDisk.size()];
         _allDisk.toArray(allDiskAsArray);
      }
      return allDiskAsArray;
   }
}
