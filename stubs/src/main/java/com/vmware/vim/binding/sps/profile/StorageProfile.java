/*
 * Stand-in for the outside binding type StorageProfile: a profile of storage labels that virtual
 * machines and their disks are associated with and checked against.
 */
package com.vmware.vim.binding.sps.profile;

import com.vmware.vim.binding.vim.profile.ApplyProfile;
import com.vmware.vim.binding.vim.profile.ComplianceResult;
import com.vmware.vim.binding.vim.profile.Profile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

public interface StorageProfile extends Profile {

   void associateVirtualDisk(VirtualMachineDisk[] disk, Future<Void> result);

   void dissociateVirtualDisk(VirtualMachineDisk[] disk, Future<Void> result);

   void getAssociatedDisk(Future<VirtualMachineDisk[]> result);

   void queryAssociatedDisk(Future<VirtualMachineDisk[]> result);

   void queryMatchingDatastore(ManagedObjectReference[] datastore,
         Future<ManagedObjectReference[]> result);

   void queryMatchingStoragePod(ManagedObjectReference[] storagePod,
         Future<ManagedObjectReference[]> result);

   void update(ConfigSpec spec, Future<Void> result);

   void associateStorageEntities(ManagedObjectReference[] entity, Future<Void> result);

   void dissociateStorageEntities(ManagedObjectReference[] entity, Future<Void> result);

   void queryConfigInfo(Future<ConfigInfo> result);

   void queryStorageProfileConfig(Future<ConfigInfo> result);

   void queryName(Future<String> result);

   void queryCreatedTime(Future<Calendar> result);

   void queryModifiedTime(Future<Calendar> result);

   void queryEntity(Future<ManagedObjectReference[]> result);

   void queryComplianceStatus(Future<String> result);

   void checkStorageProfileCompliance(ManagedObjectReference[] entity,
         Future<ComplianceResult[]> result);

   void destroyStorageProfile(Future<Void> result);

   /** The specification a storage profile is updated from. */
   interface ConfigSpec extends Profile.CreateSpec {
   }

   /** A specification naming the system and custom labels of the profile. */
   interface LabelConfigSpec extends ConfigSpec {

      String[] getSystemLabel();

      void setSystemLabel(String[] systemLabel);

      String[] getCustomLabel();

      void setCustomLabel(String[] customLabel);
   }

   /** The configuration of a storage profile. */
   interface ConfigInfo extends Profile.ConfigInfo {

      ManagedObjectReference getStorageProfile();

      void setStorageProfile(ManagedObjectReference storageProfile);

      ApplyProfile getProfile();

      void setProfile(ApplyProfile profile);
   }
}
