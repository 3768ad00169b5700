/*
 * Stand-in for the outside binding type ComplianceManager: the managed object that checks,
 * queries and clears the compliance of virtual machines and their disks with storage profiles,
 * and finds the datastores and storage pods that match them.
 */
package com.vmware.vim.binding.sps.profile;

import com.vmware.vim.binding.vim.profile.ComplianceResult;
import com.vmware.vim.binding.vim.profile.ExpressionMetadata;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface ComplianceManager extends ManagedObject {

   ManagedObjectReference checkCompliance(ManagedObjectReference[] profile,
         ManagedObjectReference[] entity);

   void checkCompliance(ManagedObjectReference[] profile, ManagedObjectReference[] entity,
         Future<ManagedObjectReference> result);

   void clearComplianceStatus(ManagedObjectReference[] profile, ManagedObjectReference[] entity);

   void clearComplianceStatus(ManagedObjectReference[] profile, ManagedObjectReference[] entity,
         Future<Void> result);

   ComplianceResult[] queryComplianceStatus(ManagedObjectReference[] profile,
         ManagedObjectReference[] entity);

   void queryComplianceStatus(ManagedObjectReference[] profile, ManagedObjectReference[] entity,
         Future<ComplianceResult[]> result);

   ExpressionMetadata[] queryExpressionMetadata(String[] expressionName,
         ManagedObjectReference profile);

   void queryExpressionMetadata(String[] expressionName, ManagedObjectReference profile,
         Future<ExpressionMetadata[]> result);

   void checkComplianceForVmDisk(ManagedObjectReference[] profile, VirtualMachineDisk[] disk,
         Future<ComplianceResultForVmDisk[]> result);

   void clearComplianceStatusForVmDisk(ManagedObjectReference[] profile, VirtualMachineDisk[] disk,
         Future<Void> result);

   void queryComplianceStatusForVmDisk(ManagedObjectReference[] profile, VirtualMachineDisk[] disk,
         Future<ComplianceResultForVmDisk[]> result);

   void clearStorageComplianceStatus(ManagedObjectReference[] profile,
         ManagedObjectReference[] entity, Future<Void> result);

   void queryStorageComplianceStatus(ManagedObjectReference[] profile,
         ManagedObjectReference[] entity, Future<ComplianceResult[]> result);

   void checkStorageProfileCompliance(ManagedObjectReference[] profile,
         ManagedObjectReference[] entity, Future<ComplianceResult[]> result);

   void checkRollupCompliance(ManagedObjectReference[] vm,
         Future<RollupComplianceResult[]> result);

   void queryRollupComplianceStatus(ManagedObjectReference[] vm,
         Future<RollupComplianceResult[]> result);

   void queryMatchingDatastore(ManagedObjectReference[] vm, ManagedObjectReference[] datastore,
         Future<ManagedObjectReference[]> result);

   void queryMatchingStoragePod(ManagedObjectReference[] vm, ManagedObjectReference[] storagePod,
         Future<ManagedObjectReference[]> result);
}
