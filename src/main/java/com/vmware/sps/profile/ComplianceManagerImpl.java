/*
 * Runs storage-profile compliance for virtual machines and their disks. It checks each entity's
 * capability labels against a profile's labels, stores each result under a colon-separated key,
 * reads stored results back, and clears them. It also keeps one rollup record per VM that folds
 * that VM's results into a single status and oldest check time. Most entry points pick one of
 * three modes from which input array is empty, resolve profile/entity pairs through the inventory
 * service, and hand each pair to a helper. Stored-result and rollup updates made through
 * updateModifiedCompliance and updateClearedCompliance run under the VmLocks lock for the VM.
 * spsInit must run after both setters and before any check, because it creates the license checker
 * and this object's reference.
 */
package com.vmware.sps.profile;

import com.vmware.sps.InventoryService;
import com.vmware.sps.VmLocks;
import com.vmware.sps.util.LicenseChecker;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.binding.impl.sps.profile.ComplianceResultForVmDiskImpl;
import com.vmware.vim.binding.impl.sps.profile.RollupComplianceResultImpl;
import com.vmware.vim.binding.impl.sps.profile.VirtualMachineDiskImpl;
import com.vmware.vim.binding.impl.vim.profile.ComplianceResultImpl;
import com.vmware.vim.binding.sps.profile.ComplianceResultForVmDisk;
import com.vmware.vim.binding.sps.profile.RollupComplianceResult;
import com.vmware.vim.binding.sps.profile.VirtualMachineDisk;
import com.vmware.vim.binding.vim.profile.ComplianceResult;
import com.vmware.vim.binding.vim.profile.ExpressionMetadata;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.NotEnoughLicenses;
import com.vmware.vim.binding.vmodl.fault.SystemError;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * Serves each operation in two forms: a synchronous one that returns or throws, and one that
 * reports through a Future. The Future forms mostly delegate to the synchronous ones, so their
 * fault handling depends on which exceptions each wrapper catches.
 */
public class ComplianceManagerImpl implements ComplianceManager {
   /**
    * Stays null until spsInit fills it in, so _getRef returns null before initialization.
    */
   private ManagedObjectReference _moRef = null;
   private AdapterServer _adapterServer;
   private InventoryService _inventoryService;
   /**
    * Built in spsInit from the inventory service. Every license test in the check and
    * checkXLicense methods dereferences it, so none of them may run before spsInit.
    */
   private LicenseChecker _licenseChecker;

   private static final Log _logger = LogFactory
         .getLog(ComplianceManagerImpl.class);

   /**
    * These three status strings are the enum names as text. They are written into results and
    * compared with equals in aggregateComplianceStatus, so stored statuses must use the same
    * spelling.
    */
   private static final String COMPLIANT = ComplianceResult.Status.compliant
         .toString();
   private static final String NONCOMPLIANT = ComplianceResult.Status.nonCompliant
         .toString();
   private static final String UNKNOWN = ComplianceResult.Status.unknown
         .toString();

   @Required
   public void setAdapterServer(AdapterServer adapterServer) {
      _adapterServer = adapterServer;
   }

   @Required
   public void setInventoryService(InventoryService inventoryService) {
      _inventoryService = inventoryService;
   }

   /**
    * Initialization order matters: the license checker needs the injected inventory service, and
    * the reference gets its WSDL type name and the fixed value before the object is registered
    * with the adapter server.
    */
   public void spsInit() throws Exception {
      _licenseChecker = new LicenseChecker(_inventoryService);
      _moRef = new ManagedObjectReference();
      _moRef
            .setType(VmodlTypeMap.Factory.getTypeMap().getDynamicVmodlType(this)
                  .getWsdlName());
      _moRef.setValue("ComplianceManager");
      _adapterServer.registerManagedObject(this);
   }

   /**
    * Holds no resources of its own, so there is nothing to release.
    */
   public void destroy() {
      return;
   }

   /**
    * Only InvalidArgument is routed into the future. Any other exception from the check propagates
    * to the caller, and the future is left unset.
    */
   public void checkComplianceForVmDisk(ManagedObjectReference[] profile,
                                        VirtualMachineDisk[] disks,
                                        Future<ComplianceResultForVmDisk[]> result) {
      if (_logger.isDebugEnabled()) {
         _logger
               .debug("BEGIN checkComplianceForVmDisk: profile = " + profile + ", disks = " + disks);
      }
      try {
         // The value set may be null rather than an empty array when no pair produced a result,
         // for example when no given disk has a profile.
         result.set(checkComplianceForVmDisk(profile, disks, _adapterServer));
      } catch (InvalidArgument e) {
         _logger.error(e);
         result.setException(e);
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug("DONE checkComplianceForVmDisk: result = " + result);
      }
   }

   /**
    * Check if the disks comply to the storage profiles. If no profiles are
    * given, each disk is checked against its own associated profile; if no
    * disks are given, all disks associated with each profile are checked.
    */
   private ComplianceResultForVmDiskImpl[] checkComplianceForVmDisk(ManagedObjectReference[] p,
                                                                    VirtualMachineDisk[] d,
                                                                    AdapterServer adapterServer)
         throws InvalidArgument {
      // With neither profiles nor disks there is nothing to pair, so the call faults on the
      // profile argument.
      if ((p == null || p.length == 0) && (d == null || d.length == 0)) {
         _logger.error("both profile and disks are null or empty");
         throw new InvalidArgument("profile");
      }
      List<ComplianceResultForVmDiskImpl> results = new ArrayList<ComplianceResultForVmDiskImpl>();
      // Disk-only mode checks each disk against the profile the inventory reports for it. Results
      // are only persisted after the whole loop, so an invalid disk part-way through throws before
      // anything is stored.
      if (p == null || p.length == 0) {
         if (_logger.isDebugEnabled()) {
            _logger.debug("checkComplianceForVmDisk - with no Profile specified");
         }
         for (int i = 0; i < d.length; i++) {
            if (!_inventoryService.isValidVirtualMachineDisk(d[i])) {
               _logger.error("invalid virtual machine disk: " + d[i]);
               throw new InvalidArgument("disk");
            }
            StorageProfile profile = _inventoryService
                  .getStorageProfileForVMDisk(adapterServer, d[i]);
            // A disk with no profile is skipped and logged only at debug level. A profile id that
            // cannot be resolved in the other two modes throws instead.
            if (profile == null) {
               if (_logger.isDebugEnabled()) {
                  _logger
                        .debug("checkComplianceForVmDisk: No storage profile found for disk: " + d[i]);
               }
            } else {
               results.add(checkComplianceForVmDisk(profile, d[i]));
            }
         }
      } else if (d == null || d.length == 0) {
         if (_logger.isDebugEnabled()) {
            _logger.debug("checkComplianceForVmDisk - with no disks specified");
         }
         // Profile-only mode expands each profile into the disks associated with it. An unknown
         // profile id aborts the call, while a profile with no disks is logged and adds nothing.
         for (int i = 0; i < p.length; i++) {
            String profileId = p[i].getValue();
            StorageProfile profile = _inventoryService.getStorageProfile(
                  adapterServer, profileId);
            if (profile == null) {
               _logger
                     .error("checkComplianceForVmDisk: No storage profile found for profileId: " + profileId);
               throw new InvalidArgument("profile");
            }
            VirtualMachineDiskImpl[] assocDisksWithProfile = profile
                  .queryAssociatedDisk();
            if (assocDisksWithProfile == null || assocDisksWithProfile.length == 0) {
               _logger.warn("checkComplianceForVmDisk: No disks found for profileId: " + profileId);
            } else {
               for (int j = 0; j < assocDisksWithProfile.length; j++) {
                  results.add(checkComplianceForVmDisk(profile, assocDisksWithProfile[j]));
               }
            }
         }
      } else {
         // Both given: every disk is checked against every profile, so 2 profiles and 3 disks give
         // 6 results. Disks are re-validated once per profile.
         for (int i = 0; i < p.length; i++) {
            String profileId = p[i].getValue();
            StorageProfile profile = _inventoryService.getStorageProfile(
                  adapterServer, profileId);
            if (profile == null) {
               _logger
                     .error("checkComplianceForVmDisk: No storage profile found for profileId: " + profileId);
               throw new InvalidArgument("profile");
            }
            for (int j = 0; j < d.length; j++) {
               if (!_inventoryService.isValidVirtualMachineDisk(d[j])) {
                  _logger.error("invalid virtual machine disk: " + d[j]);
                  throw new InvalidArgument("disk");
               }
               results.add(checkComplianceForVmDisk(profile, d[j]));
            }
         }
      }
      // Stays null when nothing was checked, so callers and the future can receive null instead of
      // an empty array.
      ComplianceResultForVmDiskImpl[] resultsArray = null;
      if (results.size() != 0) {
         resultsArray = new ComplianceResultForVmDiskImpl[results.size()];
         results.toArray(resultsArray);
         for (int i = 0; i < resultsArray.length; i++) {
            // Each result is stored, and the VM's rollup is updated, only after every pair was
            // checked without a fault.
            updateModifiedCompliance(resultsArray[i]);
         }
      }
      return resultsArray;
   }

   /**
    * Clearing builds an UNKNOWN placeholder for each pair and passes it to
    * updateClearedCompliance. That removes the stored result, and a matching rollup entry is
    * replaced by the placeholder, so the rollup reads unknown until the next check.
    */
   public void clearComplianceStatusForVmDisk(ManagedObjectReference[] p,
                                              VirtualMachineDisk[] d, Future result) {
      if (_logger.isDebugEnabled()) {
         _logger
               .debug("BEGIN clearComplianceStatusForVmDisk: profile = " + p + ", disks = " + d);
      }
      // Empty input is reported through the future with InvalidArgument instead of a thrown fault.
      if ((p == null || p.length == 0) && (d == null || d.length == 0)) {
         result.setException(new InvalidArgument("profile"));
         _logger
               .error("clearComplianceStatusForVmDisk failed parameters checking");
         return;
      }
      try {
         List<ComplianceResultForVmDiskImpl> cleared = new ArrayList<ComplianceResultForVmDiskImpl>();
         // Unlike the check path, disks are not validated here and unresolved profiles are skipped
         // rather than faulting.
         if (p == null || p.length == 0) {
            for (int i = 0; i < d.length; i++) {
               StorageProfile profile = _inventoryService
                     .getStorageProfileForVMDisk(_adapterServer,
                           d[i]);
               if (profile == null) {
                  continue;
               }
               // The disk must be a VirtualMachineDiskImpl. A ClassCastException here falls into
               // the catch below and is reported as InvalidArgument.
               cleared
                     .add(getDefaultComplianceResultForVmDisk((VirtualMachineDiskImpl) d[i], profile._getRef()));
            }
         } else if (d == null || d.length == 0) {
            // Profile-only mode clears every disk the profile reports as associated, keyed by the
            // caller's profile reference.
            for (int i = 0; i < p.length; i++) {
               String profileId = p[i].getValue();
               StorageProfile profile = _inventoryService.getStorageProfile(
                     _adapterServer, profileId);
               if (profile == null) {
                  continue;
               }
               VirtualMachineDiskImpl[] disks = profile.queryAssociatedDisk();
               for (int j = 0; j < disks.length; j++) {
                  cleared
                        .add(getDefaultComplianceResultForVmDisk(disks[j], p[i]));
               }
            }
         } else {
            // Both given: placeholders are made for the full cross product without looking the
            // profiles up, so a clear can target pairs that have no stored result.
            for (int i = 0; i < p.length; i++) {
               String profileId = p[i].getValue();
               for (int j = 0; j < d.length; j++) {
                  cleared
                        .add(getDefaultComplianceResultForVmDisk((VirtualMachineDiskImpl) d[j], p[i]));
               }
            }
         }
         // Removal happens only after every placeholder was built, so a failure while collecting
         // pairs clears nothing.
         for (ComplianceResultImpl cr : cleared) {
            updateClearedCompliance(cr);
         }
      } catch (Exception ex) {
         result.setException(new InvalidArgument("profile"));
         _logger.error("clearComplianceStatusForVmDisk failed: " + ex);
         return;
      }
      // A void future is completed with set() only on the success path.
      result.set();
      if (_logger.isDebugEnabled()) {
         _logger.debug("DONE clearComplianceStatusForVmDisk");
      }
   }

   /**
    * Querying reads stored results instead of re-checking. It first builds the storage key for
    * each disk/profile pair, then looks each key up.
    */
   public void queryComplianceStatusForVmDisk(ManagedObjectReference[] p,
                                              VirtualMachineDisk[] disks,
                                              Future<ComplianceResultForVmDisk[]> result) {
      if (_logger.isDebugEnabled()) {
         _logger
               .debug("BEGIN queryComplianceStatusForVmDisk: profile = " + p + ", disks = " + disks);
      }
      // Empty input is reported through the future rather than thrown.
      if ((p == null || p.length == 0) && (disks == null || disks.length == 0)) {
         result.setException(new InvalidArgument("profile"));
         _logger
               .error("queryComplianceStatusForVmDisk failed parameters checking");
         return;
      }
      ArrayList<ComplianceResultForVmDiskImpl> results = new ArrayList<ComplianceResultForVmDiskImpl>();
      try {
         // Holds one storage key per pair in visiting order. A pair given twice yields the same
         // key twice, and so the same stored result twice.
         List<String> idList = new ArrayList<String>();
         if (p == null || p.length == 0) {
            /* Check all profiles associated with each disks */
            for (int i = 0; i < disks.length; i++) {
               // The key uses the profile currently reported for the disk, so only the result
               // stored under that profile is found.
               StorageProfile profile = _inventoryService
                     .getStorageProfileForVMDisk(_adapterServer, disks[i]);
               if (profile == null) {
                  continue;
               }
               processDiskAndProfile(disks[i], profile._getRef(), results, idList);
            }
         } else if (disks == null || disks.length == 0) {
            /* Check all disks associated with each profiles */
            for (int i = 0; i < p.length; i++) {
               // Profile-only mode keys each associated disk with the caller's profile reference.
               String profileId = p[i].getValue();
               StorageProfile profile = _inventoryService.getStorageProfile(
                     _adapterServer, profileId);
               if (profile == null) {
                  continue;
               }
               VirtualMachineDiskImpl[] d = profile.queryAssociatedDisk();
               for (int j = 0; j < d.length; j++) {
                  processDiskAndProfile(d[j], p[i], results, idList);
               }
            }
         } else {
            // Both given: one key per profile/disk pair, profiles in the outer loop.
            for (int i = 0; i < p.length; i++) {
               for (int j = 0; j < disks.length; j++) {
                  processDiskAndProfile(disks[j], p[i], results, idList);
               }
            }
         }
         // Each lookup fails on its own: an exception is logged and that key is skipped, and a key
         // with no stored result adds nothing.
         for (String id : idList) {
            try {
               ComplianceResultForVmDiskImpl cr = _inventoryService
                     .queryComplianceResultForVmDisk(id);
               if (cr != null) {
                  results.add(cr);
               }
            } catch (Exception e) {
               _logger.error("Could not get compliance result", e);
            }
         }
      } catch (Exception ex) {
         // A failure while building keys is only logged. The future is still set below with
         // whatever was collected.
         _logger.error("queryComplianceStatusForVmDisk exception: ", ex);
      }
      // Always produces an array, empty when nothing was found, unlike the check methods, which
      // return null.
      ComplianceResultForVmDiskImpl[] resultsArray = new ComplianceResultForVmDiskImpl[results
            .size()];
      results.toArray(resultsArray);
      result.set(resultsArray);
      if (_logger.isDebugEnabled()) {
         _logger.debug("DONE queryComplianceStatusForVmDisk: result = " + result);
      }
   }

   public ManagedObjectReference checkCompliance(ManagedObjectReference[] p,
                                                 ManagedObjectReference[] vm) {
      throw new SystemError("Not implemented");
   }

   public void checkCompliance(ManagedObjectReference[] p,
                               ManagedObjectReference[] vm,
                               Future<ManagedObjectReference> result) {
      result.setException(new SystemError("Not implemented"));
   }

   /**
    * Synchronous variant. Empty input throws InvalidArgument, and any later failure is logged and
    * thrown as SystemError, so callers can tell a partial clear from a complete one.
    */
   public void clearComplianceStatus(ManagedObjectReference[] p,
                                     ManagedObjectReference[] vm) {
      if ((p == null || p.length == 0) && (vm == null || vm.length == 0)) {
         _logger.error("both profile and vm are null or empty");
         throw new InvalidArgument("profile");
      }
      try {
         List<ComplianceResultImpl> cleared = new ArrayList<ComplianceResultImpl>();
         // VM-only mode uses the profile the inventory reports for each VM and silently skips VMs
         // that have none.
         if (p == null || p.length == 0) {
            for (int i = 0; i < vm.length; i++) {
               StorageProfile profile = _inventoryService
                     .getStorageProfileForVM(_adapterServer, vm[i]);
               if (profile == null) {
                  continue;
               }
               cleared.add(getDefaultComplianceResultForVm(vm[i], profile._getRef()));
            }
         } else if (vm == null || vm.length == 0) {
            // Profile-only mode treats the profile's entity list as its associated VMs. A null
            // list adds nothing.
            for (int i = 0; i < p.length; i++) {
               String profileId = p[i].getValue();
               StorageProfile profile = _inventoryService.getStorageProfile(
                     _adapterServer, profileId);
               if (profile == null) {
                  continue;
               }
               ManagedObjectReference[] assocVMs = profile.getEntity();
               if (assocVMs != null) {
                  for (int j = 0; j < assocVMs.length; j++) {
                     cleared.add(getDefaultComplianceResultForVm(assocVMs[j], p[i]));
                  }
               }
            }
         } else {
            // Both given: a placeholder for every profile/VM pair, without resolving the profiles.
            for (int i = 0; i < p.length; i++) {
               String profileId = p[i].getValue();
               for (int j = 0; j < vm.length; j++) {
                  cleared.add(getDefaultComplianceResultForVm(vm[j], p[i]));
               }
            }
         }
         // Each placeholder removes its stored result and may reset the matching rollup entry to
         // UNKNOWN.
         for (ComplianceResultImpl cr : cleared) {
            updateClearedCompliance(cr);
         }
      } catch (Exception ex) {
         _logger.error("clearComplianceStatus: Exception: ", ex);
         // The cause survives only as text in the SystemError message. The full stack trace is in
         // the log line above.
         throw new SystemError("clearComplianceStatus: " + ex);
      }
   }

   public void clearComplianceStatus(ManagedObjectReference[] p,
                                     ManagedObjectReference[] vm, Future result) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("BEGIN clearComplianceStatus: profile = " + p + ", vm = " + vm);
      }
      // A fault from the synchronous variant propagates out of this method, and the future is then
      // never set.
      clearComplianceStatus(p, vm);
      result.set();
      if (_logger.isDebugEnabled()) {
         _logger.debug("DONE clearComplianceStatus");
      }
   }

   /**
    * An alias with the same behaviour as the three-argument clearComplianceStatus, including its
    * fault propagation.
    */
   public void clearStorageComplianceStatus(ManagedObjectReference[] profile,
                                            ManagedObjectReference[] vm, Future result) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("BEGIN clearStorageComplianceStatus: profile = " + profile + ", vm = " + vm);
      }
      clearComplianceStatus(profile, vm, result);
      if (_logger.isDebugEnabled()) {
         _logger.debug("DONE clearStorageComplianceStatus: result = " + result);
      }
   }

   /**
    * Returns stored VM-level results without re-checking. Empty input throws, but any later
    * failure is only logged and yields a partial array.
    */
   public ComplianceResult[] queryComplianceStatus(ManagedObjectReference[] p,
                                                   ManagedObjectReference[] vm) {
      if ((p == null || p.length == 0) && (vm == null || vm.length == 0)) {
         _logger.error("both profile and vm are null or empty");
         throw new InvalidArgument("profile");
      }
      ArrayList<ComplianceResultImpl> results = new ArrayList<ComplianceResultImpl>();
      try {
         List<String> idList = new ArrayList<String>();
         if (p == null || p.length == 0) {
            /* Check all profiles associated with each VM */
            for (int i = 0; i < vm.length; i++) {
               // VMs without a profile are skipped, so they contribute no key.
               StorageProfile profile = _inventoryService
                     .getStorageProfileForVM(_adapterServer, vm[i]);
               if (profile == null) {
                  continue;
               }
               processVmAndProfile(vm[i], profile._getRef(), results, idList);
            }
         } else if (vm == null || vm.length == 0) {
            /* Check all VMs associated with each profiles */
            for (int i = 0; i < p.length; i++) {
               // Profile-only mode iterates the profile's entity list and keys each VM with the
               // profile's own reference.
               String profileId = p[i].getValue();
               StorageProfile profile = _inventoryService.getStorageProfile(
                     _adapterServer, profileId);
               if (profile == null) {
                  continue;
               }
               ManagedObjectReference[] assocVMs = profile.getEntity();
               if (assocVMs != null) {
                  for (int j = 0; j < assocVMs.length; j++) {
                     processVmAndProfile(assocVMs[j], profile._getRef(), results, idList);
                  }
               }
            }
         } else {
            // Both given: one key for each profile/VM pair, using the caller's references.
            for (int i = 0; i < p.length; i++) {
               for (int j = 0; j < vm.length; j++) {
                  processVmAndProfile(vm[j], p[i], results, idList);
               }
            }
         }
         // As in the disk query, a failed or missing lookup just leaves that result out.
         for (String id : idList) {
            try {
               ComplianceResultImpl cr = _inventoryService
                     .queryComplianceResult(id);
               if (cr != null) {
                  results.add(cr);
               }
            } catch (Exception e) {
               _logger.error("Could not get compliance result: ", e);
            }
         }
      } catch (Exception ex) {
         _logger.error("queryComplianceStatus: Exception: ", ex);
      }
      // Never null: an empty array when nothing was stored or every lookup failed.
      ComplianceResultImpl[] resultsArray = new ComplianceResultImpl[results
            .size()];
      results.toArray(resultsArray);
      return resultsArray;
   }

   /**
    * An InvalidArgument thrown by the synchronous query on empty input propagates from here, and
    * the future is not set.
    */
   public void queryComplianceStatus(ManagedObjectReference[] p,
                                     ManagedObjectReference[] vm,
                                     Future<ComplianceResult[]> result) {
      result.set(queryComplianceStatus(p, vm));
   }

   /**
    * An alias for queryComplianceStatus with the same empty-input behaviour.
    */
   public void queryStorageComplianceStatus(ManagedObjectReference[] profile,
                                            ManagedObjectReference[] vm,
                                            Future<ComplianceResult[]> result) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("BEGIN queryStorageComplianceStatus: profile " + profile + ", vm = " + vm);
      }
      queryComplianceStatus(profile, vm, result);
      if (_logger.isDebugEnabled()) {
         _logger.debug("DONE queryStorageComplianceStatus: result = " + result);
      }
   }

   /*
    * There is no expression metadata support. We always return an empty
    * ExpressionMetadata array.
    */
   public ExpressionMetadata[] queryExpressionMetadata(String[] expressionName,
                                                       ManagedObjectReference profile) {
      return new ExpressionMetadata[0];
   }

   /**
    * Sets the future to the empty array from the synchronous variant.
    */
   public void queryExpressionMetadata(String[] expressionName,
                                       ManagedObjectReference profile,
                                       Future<ExpressionMetadata[]> result) {
      result.set(queryExpressionMetadata(expressionName, profile));
   }

   /**
    * Returns the reference built in spsInit, or null before it ran.
    */
   @Override
   public ManagedObjectReference _getRef() {
      return _moRef;
   }

   @Override
   public void updateStorageComplianceResultForVM(ComplianceResultImpl complianceResult) {
      // Used only as the prefix of the error log message.
      final String METHOD_NAME = "ComplianceManager:VM";
      ManagedObjectReference entity;
      ManagedObjectReference profile;
      try {
         entity = complianceResult.getEntity();
         profile = complianceResult.getProfile();
         // A result missing its VM or profile cannot form a key, so it is silently not stored.
         if (entity == null || profile == null) {
            return;
         }

         // The key is "ComplianceResult:<vm value>:<profile value>:<server guid>", for example
         // "ComplianceResult:vm-12:p-3:<guid>". createComplianceResultForVmQsId builds the same
         // text, so queries and clears reach this record.
         StringBuilder qsIdBuf = new StringBuilder();
         qsIdBuf.append("ComplianceResult");
         qsIdBuf.append(":");
         qsIdBuf.append(entity.getValue());
         qsIdBuf.append(":");
         qsIdBuf.append(profile.getValue());
         qsIdBuf.append(":");
         qsIdBuf.append(SpsConfiguration.getServerGuid());

         String qsId = qsIdBuf.toString();

         // Any persistence failure is logged below and not rethrown, so the caller cannot tell
         // whether the result was stored.
         _inventoryService.persistEntity(
               complianceResult, "StorageComplianceResultForVM", qsId);
      } catch (Exception e) {
         _logger.error(METHOD_NAME + ":exception : '", e);
      }
   }

   public void updateStorageComplianceResultForVMDisk(ComplianceResultForVmDiskImpl complianceResult) {
      ManagedObjectReference entity;
      ManagedObjectReference profile;
      VirtualMachineDiskImpl disk;
      try {
         // The VM part of the key comes from the result's entity. The query and clear keys take it
         // from the disk's VM, and the two agree because every result built here sets its entity
         // to the disk's VM.
         entity = complianceResult.getEntity();
         profile = complianceResult.getProfile();
         // The cast requires the implementation class. A ClassCastException is caught and logged
         // like any other failure.
         disk = (VirtualMachineDiskImpl) complianceResult.getVmDisk();
         if (entity == null || profile == null || disk == null) {
            return;
         }

         // The disk key sits between the VM and the profile, for example
         // "ComplianceResultForVMDisk:vm-12:2000:p-3:<guid>", so results for different disks of
         // one VM stay distinct.
         StringBuilder qsIdBuf = new StringBuilder();
         qsIdBuf.append("ComplianceResultForVMDisk");
         qsIdBuf.append(":");
         qsIdBuf.append(entity.getValue());
         qsIdBuf.append(":");
         qsIdBuf.append(disk.getDiskKey());
         qsIdBuf.append(":");
         qsIdBuf.append(profile.getValue());
         qsIdBuf.append(":");
         qsIdBuf.append(SpsConfiguration.getServerGuid());

         String qsId = qsIdBuf.toString();

         _inventoryService
               .persistEntity(complianceResult, "StorageComplianceResultForVMDisk", qsId);
      } catch (Exception e) {
         _logger.error("UpdateStorageComplianceResultForVMDisk : '", e);
      }
   }

   @Override
   public void deleteStorageComplianceResultForVMDisk(ManagedObjectReference vm,
                                                      StorageProfileImpl profile, VirtualMachineDisk disk) {
      ManagedObjectReference profileRef;
      try {
         _logger.info("deleteStorageComplianceResultForVMDisk for virtual diks "
               + disk.getDiskKey());
         profileRef = profile._getRef();
         // Only the stored per-disk result is removed here. The VM's rollup record is not changed.
         if (vm == null || profile == null || disk == null) {
            return;
         }

         // The key is built in the same layout as updateStorageComplianceResultForVMDisk, so it
         // removes exactly the record stored there.
         StringBuilder qsIdBuf = new StringBuilder();
         qsIdBuf.append("ComplianceResultForVMDisk");
         qsIdBuf.append(":");
         qsIdBuf.append(vm.getValue());
         qsIdBuf.append(":");
         qsIdBuf.append(disk.getDiskKey());
         qsIdBuf.append(":");
         qsIdBuf.append(profileRef.getValue());
         qsIdBuf.append(":");
         qsIdBuf.append(SpsConfiguration.getServerGuid());
         String qsId = qsIdBuf.toString();

         // A removal failure is logged and not rethrown.
         _inventoryService.removeEntity(qsId);
      } catch (Exception e) {
         _logger.error("deleteStorageComplianceResultForVMDisk : '", e);
      }
   }

   /**
    * Builds the per-disk storage key from the disk's own VM reference and disk key. The disk must
    * be a VirtualMachineDiskImpl, or the cast throws.
    */
   private String createComplianceResultForVmDiskQsId(VirtualMachineDisk disk,
                                                      String profileId) {
      StringBuilder qsIdBuf = new StringBuilder();
      qsIdBuf.append("ComplianceResultForVMDisk");
      qsIdBuf.append(":");
      qsIdBuf.append(((VirtualMachineDiskImpl) disk).getVm().getValue());
      qsIdBuf.append(":");
      qsIdBuf.append(((VirtualMachineDiskImpl) disk).getDiskKey());
      qsIdBuf.append(":");
      qsIdBuf.append(profileId);
      qsIdBuf.append(":");
      qsIdBuf.append(SpsConfiguration.getServerGuid());

      return qsIdBuf.toString();
   }

   /**
    * Builds the VM-level storage key in the same layout as updateStorageComplianceResultForVM.
    */
   private String createComplianceResultForVmQsId(String vmId, String profileId) {
      StringBuilder qsIdBuf = new StringBuilder();
      qsIdBuf.append("ComplianceResult");
      qsIdBuf.append(":");
      qsIdBuf.append(vmId);
      qsIdBuf.append(":");
      qsIdBuf.append(profileId);
      qsIdBuf.append(":");
      qsIdBuf.append(SpsConfiguration.getServerGuid());

      return qsIdBuf.toString();
   }

   /**
    * Like the disk wrapper, only InvalidArgument is set on the future, and the value may be null
    * when nothing was checked.
    */
   public void checkStorageProfileCompliance(ManagedObjectReference[] p,
                                             ManagedObjectReference[] vm,
                                             Future<ComplianceResult[]> result) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("BEGIN checkStorageProfileCompliance: profile = " + p + ", vm = " + vm);
      }
      try {
         result.set(checkStorageProfileCompliance(p, vm, _adapterServer));
      } catch (InvalidArgument e) {
         _logger.error(e);
         result.setException(e);
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug("DONE checkStorageProfileCompliance: result = " + result);
      }
   }

   private ComplianceResultImpl[] checkStorageProfileCompliance(ManagedObjectReference[] p,
                                                                ManagedObjectReference[] vm,
                                                                AdapterServer adapterServer)
         throws InvalidArgument {
      // A call with both arrays empty faults on the profile argument.
      if ((p == null || p.length == 0) && (vm == null || vm.length == 0)) {
         _logger.error("both profile and vm are null or empty");
         throw new InvalidArgument("profile");
      }
      List<ComplianceResultImpl> results = new ArrayList<ComplianceResultImpl>();
      // VM-only mode: an unknown VM aborts with InvalidArgument on "entity". A VM without a
      // profile is logged at error level and skipped, not treated as a fault.
      if (p == null || p.length == 0) {
         /*
          * Run each of the VM name against the associated storage profile
          */
         for (int i = 0; i < vm.length; i++) {
            if (!_inventoryService.isValidVirtualMachine(vm[i])) {
               _logger.error("invalid virtual machine: " + vm[i]);
               throw new InvalidArgument("entity");
            }
            StorageProfile profile = _inventoryService
                  .getStorageProfileForVM(adapterServer, vm[i]);
            if (profile == null) {
               _logger
                     .error("checkStorageProfileCompliance: No storage profile found for vm " + vm[i].getValue());
               continue;
            }
            results.add(checkComplianceForVirtualMachine(profile, vm[i]));
         }
      } else if (vm == null || vm.length == 0) {
         /*
          * Run all the VM associated with the profile specified.
          */
         for (int i = 0; i < p.length; i++) {
            // Profile-only mode: an unknown profile id aborts. A profile whose entity list is null
            // is logged and skipped, and an empty list simply adds nothing.
            String profileId = p[i].getValue();
            StorageProfile profile = _inventoryService.getStorageProfile(
                  adapterServer, profileId);
            if (profile == null) {
               _logger
                     .error("checkStorageProfileCompliance: No storage profile found for profileId: " + profileId);
               throw new InvalidArgument("profile");
            }
            ManagedObjectReference[] assocVMs = profile.getEntity();
            if (assocVMs == null) {
               _logger
                     .error("checkStorageProfileCompliance: No VM found associated with profileId: " + profileId);
               continue;
            }
            for (int j = 0; j < assocVMs.length; j++) {
               results
                     .add(checkComplianceForVirtualMachine(profile, assocVMs[j]));
            }
         }
      } else {
         // Both given: every VM is checked against every profile. An invalid VM here faults on
         // "vm", not on "entity" as in VM-only mode.
         for (int i = 0; i < p.length; i++) {
            String profileId = p[i].getValue();
            StorageProfile profile = _inventoryService.getStorageProfile(
                  adapterServer, profileId);
            if (profile == null) {
               _logger
                     .error("checkStorageProfileCompliance: No storage profile found for profileId: " + profileId);
               throw new InvalidArgument("profile");
            }
            for (int j = 0; j < vm.length; j++) {
               if (!_inventoryService.isValidVirtualMachine(vm[j])) {
                  _logger.error("invalid virtual machine: " + vm[j]);
                  throw new InvalidArgument("vm");
               }
               /* check the specified VM against the specified profile */
               ComplianceResultImpl cs = checkComplianceForVirtualMachine(profile, vm[j]);
               results.add(cs);
            }
         }
      }
      // Null rather than an empty array when no result was produced. Storing happens only after
      // all pairs passed validation.
      ComplianceResultImpl[] resultsArray = null;
      if (results.size() != 0) {
         resultsArray = new ComplianceResultImpl[results.size()];
         results.toArray(resultsArray);
         for (int i = 0; i < resultsArray.length; i++) {
            updateModifiedCompliance(resultsArray[i]);
         }
      }
      return resultsArray;
   }

   @Override
   public ComplianceResultImpl checkComplianceForVirtualMachine(StorageProfile profile,
                                                                ManagedObjectReference vm) {
      ComplianceResultImpl cs = null;
      String vmCapability;
      // A null VM or profile yields null with no check and nothing stored.
      if ((vm != null) && (profile != null)) {
         // An unlicensed VM gets a non-compliant result with the SPBM-disabled failure, and its
         // labels are never read.
         if (!_licenseChecker.checkVmLicense(vm)) {
            cs = StorageProfileHelperImpl.createNonCompliantResultForVm(
                  profile._getRef(), vm,
                  StorageProfileHelperImpl.createSPBMDisabledFailure());
            return cs;
         }
         // The VM has at most one system label and one custom label, each possibly null.
         vmCapability = _inventoryService.getSystemLabelCapabilityForVM(vm);
         String vmCustomCapability = _inventoryService
               .getCustomLabelCapabilityForVM(vm);
         cs = new ComplianceResultImpl();
         // The check time is set to now. The rollup later takes the earliest of these as its
         // oldest check time.
         cs.setCheckTime(Calendar.getInstance());
         cs.setProfile(profile._getRef());
         cs.setEntity(vm);
         // Labels decide the status. A VM with no label of either kind, or a profile whose system
         // and custom lists are both null or empty, is non-compliant. Otherwise a match in either
         // list is enough: a profile with system labels ["gold", "silver"] and no custom labels is
         // compliant for a VM labelled "silver" and non-compliant for one labelled "bronze".
         if (vmCapability == null && vmCustomCapability == null) {
            cs.setComplianceStatus(NONCOMPLIANT);
            cs
                  .setFailure(StorageProfileHelperImpl.createCapabilityMismatchFailure());
         } else if ((profile.getProfileData().getSystemLabel() != null && profile
               .getProfileData().getSystemLabel().length != 0)
               || (profile.getProfileData().getCustomLabel() != null && profile
                     .getProfileData()
                     .getCustomLabel().length != 0)) {
            /*
             * Status is compliant if the VM's capability matches the profile's
             * capability.
             */
            if ((vmCapability != null
                  && profile.getProfileData().getSystemLabel() != null && Arrays
                  .asList(profile.getProfileData().getSystemLabel())
                  .contains(vmCapability))
                  || (vmCustomCapability != null
                  && profile.getProfileData().getCustomLabel() != null && Arrays
                  .asList(profile.getProfileData().getCustomLabel())
                  .contains(vmCustomCapability))) {
               cs.setComplianceStatus(COMPLIANT);
            } else {
               cs.setComplianceStatus(NONCOMPLIANT);
               cs
                     .setFailure(StorageProfileHelperImpl.createCapabilityMismatchFailure());
            }
         } else {
            // This branch means the profile lists no label of either kind, which never counts as
            // compliant.
            cs.setComplianceStatus(NONCOMPLIANT);
            cs
                  .setFailure(StorageProfileHelperImpl.createCapabilityMismatchFailure());
         }
      }
      return cs;
   }

   /**
    * Check compliance for VmDisk
    */
   private ComplianceResultForVmDiskImpl checkComplianceForVmDisk(StorageProfile p,
                                                                  VirtualMachineDisk d) {
      ComplianceResultForVmDiskImpl cs = null;
      String diskCapability;
      // Licensing is checked for the disk's owning VM, so every disk of an unlicensed VM gets the
      // SPBM-disabled failure.
      if (!_licenseChecker.checkVmLicense(d.getVm())) {
         cs = StorageProfileHelperImpl.createNonCompliantResultForDisk(
               p._getRef(), d, StorageProfileHelperImpl
                     .createSPBMDisabledFailure());
         return cs;
      }
      // Unlike the VM variant, there is no null check on the profile or disk before use.
      diskCapability = _inventoryService.getSystemLabelCapabilityForVMDisk(d);
      String diskCustomCapability = _inventoryService
            .getCustomLabelCapabilityForVMDisk(d);
      cs = new ComplianceResultForVmDiskImpl();
      cs.setCheckTime(Calendar.getInstance());
      cs.setProfile(p._getRef());
      // The entity is the owning VM, not the disk, so storing the result takes that VM's lock and
      // updates that VM's rollup.
      cs.setEntity(((VirtualMachineDiskImpl) d).getVm());
      cs.setVmDisk((VirtualMachineDiskImpl) d);

      // The same label rules as the VM check: no disk label, or a profile with no labels, gives a
      // mismatch, and a match in either list gives compliant.
      if (diskCapability == null && diskCustomCapability == null) {
         cs.setComplianceStatus(NONCOMPLIANT);
         cs.setFailure(StorageProfileHelperImpl
               .createCapabilityMismatchFailure());
      } else if ((p.getProfileData().getSystemLabel() != null && p
            .getProfileData().getSystemLabel().length != 0)
            || (p.getProfileData().getCustomLabel() != null && p
                  .getProfileData().getCustomLabel().length != 0)) {
         /*
          * Status is compliant if the disk's capability matches the profile's
          * capability.
          */
         if ((diskCapability != null
               && p.getProfileData().getSystemLabel() != null && Arrays.asList(
               p.getProfileData().getSystemLabel())
               .contains(diskCapability))
               || (diskCustomCapability != null
               && p.getProfileData().getCustomLabel() != null && Arrays
               .asList(p.getProfileData().getCustomLabel())
               .contains(diskCustomCapability))) {
            cs.setComplianceStatus(COMPLIANT);
         } else {
            cs.setComplianceStatus(NONCOMPLIANT);
            cs.setFailure(StorageProfileHelperImpl
                  .createCapabilityMismatchFailure());
         }
      } else {
         // The profile carries no label in either list, so the disk cannot match.
         cs.setComplianceStatus(NONCOMPLIANT);
         cs.setFailure(StorageProfileHelperImpl
               .createCapabilityMismatchFailure());
      }
      return cs;
   }

   @Override
   public void checkRollupComplianceForVm(ManagedObjectReference[] vms,
                                          AdapterServer adapterServer) throws InvalidArgument {
      /*
       * 1) Check compliance result on VMs, updates the compliance status of
       * persistent storage.
       */
      checkStorageProfileCompliance(null, vms, adapterServer);
      /*
       * 2) Check compliance on all disks of the VMs against their associated
       * profiles.
       */
      List<VirtualMachineDiskImpl> d = _inventoryService.queryVmDisk(vms);
      // The disk check is skipped when the VMs have no disks, because checkComplianceForVmDisk
      // would fault on both inputs being empty.
      VirtualMachineDiskImpl[] disks = null;
      if (d.size() != 0) {
         disks = new VirtualMachineDiskImpl[d.size()];
         d.toArray(disks);

         // The returned array is discarded. Only its side effect matters: storing each disk result
         // and updating rollups.
         checkComplianceForVmDisk(null, disks, adapterServer);
      }
   }

   /**
    * Checks VMs and their disks, then answers from the stored rollups. Checks only refresh rollup
    * entries that already exist, so a VM that never had an association rollup gets none here.
    */
   public void checkRollupCompliance(ManagedObjectReference[] vms,
                                     Future<RollupComplianceResult[]> result) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("BEGIN checkRollupCompliance: vm = " + vms);
      }
      try {
         checkRollupComplianceForVm(vms, _adapterServer);
         /*
          * 3) Query the stored RollupComplianceResult for the return value.
          */
         queryRollupComplianceStatus(vms, result);
      } catch (InvalidArgument e) {
         _logger.error(e);
         result.setException(e);
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug("DONE checkRollupCompliance: result = " + result);
      }
   }

   /**
    * Reads rollups without creating them. VMs with no rollup are left out, and the future receives
    * null rather than an empty array when none exist.
    */
   public void queryRollupComplianceStatus(ManagedObjectReference[] vms,
                                           Future<RollupComplianceResult[]> result) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("BEGIN queryRollupComplianceStatus: vm = " + vms);
      }
      List<RollupComplianceResultImpl> rv = new ArrayList<RollupComplianceResultImpl>();
      for (ManagedObjectReference vm : vms) {
         RollupComplianceResultImpl rcr = getRollupComplianceResult(vm, false);
         if (rcr != null) {
            rv.add(rcr);
         }
      }
      RollupComplianceResultImpl[] rvArray = null;
      if (rv.size() != 0) {
         rvArray = new RollupComplianceResultImpl[rv.size()];
         rv.toArray(rvArray);
      }
      result.set(rvArray);
      if (_logger.isDebugEnabled()) {
         _logger.debug("DONE queryRollupComplianceStatus: result = " + result);
      }
   }

   /**
    * Collects the profiles of the given VMs and of all their disks. Repeats are dropped according
    * to the profile type's equals and hashCode.
    */
   private Set<StorageProfile> queryVmProfile(ManagedObjectReference[] vms) {
      Set<StorageProfile> rv = new HashSet<StorageProfile>();
      // Null input yields an empty set, which makes the matching methods return their candidates
      // unchanged.
      if (vms == null) {
         return rv;
      }

      // Get VM profiles
      for (ManagedObjectReference vm : vms) {
         StorageProfile vmProfile = _inventoryService
               .getStorageProfileForVM(_adapterServer,
                     vm);
         if (vmProfile != null) {
            rv.add(vmProfile);
         }
      }
      /* We query all vm disks under vms instead of looping vms */
      List<VirtualMachineDiskImpl> vmds = _inventoryService.queryVmDisk(vms);
      for (VirtualMachineDiskImpl vmd : vmds) {
         StorageProfile vmdProfile = _inventoryService
               .getStorageProfileForVMDisk(_adapterServer, vmd);
         if (vmdProfile != null) {
            rv.add(vmdProfile);
         }
      }

      return rv;
   }

   /**
    * Narrows the candidate datastores through each profile in turn, feeding one profile's output
    * into the next. If the first profile returns [A, C] from [A, B, C] and the second returns [C]
    * from [A, C], the result is [C]. With no profiles the input is returned as given.
    */
   public void queryMatchingDatastore(ManagedObjectReference[] vms,
                                      ManagedObjectReference[] dss,
                                      Future<ManagedObjectReference[]> result) {
      if (_logger.isDebugEnabled()) {
         _logger
               .debug("BEGIN queryMatchingDatastore: vm = " + vms + ", datastore = " + dss);
      }
      Set<StorageProfile> profileSet = queryVmProfile(vms);
      ManagedObjectReference[] currentResult = dss;
      // HashSet order decides the order in which profiles filter. Each profile must be a
      // StorageProfileImpl for the cast.
      for (StorageProfile profile : profileSet) {
         BlockingFuture<ManagedObjectReference[]> filterResult = new BlockingFuture<ManagedObjectReference[]>();
         // Pass the result from the previous profile to the next one:
         ((StorageProfileImpl) profile).queryMatchingDatastore(currentResult, filterResult);
         try {
            // Keep track of current result
            currentResult = filterResult.get();
         } catch (Exception e) {
            // The first failing profile ends the whole query. Its exception goes to the future and
            // later profiles are not consulted.
            result.setException(e);
            _logger.error("queryMatchingDatastore failed : " + e);
            return;
         }
      }
      result.set(currentResult);
      if (_logger.isDebugEnabled()) {
         _logger.debug("DONE queryMatchingDatastore: result = " + result);
      }
   }

   /**
    * The same chained filtering as queryMatchingDatastore, applied to storage pods.
    */
   public void queryMatchingStoragePod(ManagedObjectReference[] vms,
                                       ManagedObjectReference[] pods,
                                       Future<ManagedObjectReference[]> result) {
      if (_logger.isDebugEnabled()) {
         _logger
               .debug("BEGIN queryMatchingStoragePod: vm = " + vms + ", pod = " + pods);
      }
      Set<StorageProfile> profileSet = queryVmProfile(vms);
      ManagedObjectReference[] currentResult = pods;
      for (StorageProfile profile : profileSet) {
         BlockingFuture<ManagedObjectReference[]> filterResult = new BlockingFuture<ManagedObjectReference[]>();
         // Pass the result from the previous profile to the next one:
         ((StorageProfileImpl) profile).queryMatchingStoragePod(currentResult, filterResult);
         try {
            // Keep track of current result
            currentResult = filterResult.get();
         } catch (Exception e) {
            // As with datastores, the first filtering failure is reported and the remaining
            // profiles are skipped.
            result.setException(e);
            _logger.error("queryMatchingStoragePod failed : " + e);
            return;
         }
      }
      result.set(currentResult);
      if (_logger.isDebugEnabled()) {
         _logger.debug("DONE queryMatchingStoragePod: result = " + result);
      }
   }

   // //////////////////////////////////////////////////////////////////// //
   // Helper functions //
   // ////////////////////////////////////////////////////////////////////

   private static ComplianceResultForVmDiskImpl getDefaultComplianceResultForVmDisk(
         VirtualMachineDiskImpl disk, ManagedObjectReference profile) {
      // A placeholder with status UNKNOWN, used by clears and new associations. Its entity is the
      // disk's VM, so it locks and keys like a checked disk result.
      ComplianceResultForVmDiskImpl rv = new ComplianceResultForVmDiskImpl();
      rv.setCheckTime(Calendar.getInstance());
      rv.setComplianceStatus(UNKNOWN);
      rv.setProfile(profile);
      rv.setEntity(disk.getVm());
      rv.setVmDisk(disk);
      return rv;
   }

   private static ComplianceResultImpl getDefaultComplianceResultForVm(ManagedObjectReference vm,
                                                                       ManagedObjectReference profile) {
      // The VM-level counterpart of the disk placeholder: UNKNOWN status and the current time.
      ComplianceResultImpl rv = new ComplianceResultImpl();
      rv.setCheckTime(Calendar.getInstance());
      rv.setComplianceStatus(UNKNOWN);
      rv.setProfile(profile);
      rv.setEntity(vm);
      return rv;
   }

   private void processDiskAndProfile(VirtualMachineDisk disk,
                                      ManagedObjectReference profile,
                                      ArrayList<ComplianceResultForVmDiskImpl> results,
                                      List<String> idList) {
      // Only appends the storage key for this pair. The stored results are fetched later in one
      // pass over the key list.
      String qid = createComplianceResultForVmDiskQsId(disk, profile.getValue());

      if (qid != null) {
         idList.add(qid);
      }
   }

   private void processVmAndProfile(ManagedObjectReference vm, ManagedObjectReference profile,
                                    ArrayList<ComplianceResultImpl> results,
                                    List<String> idList) {
      // Appends the VM-level storage key for this pair.
      String qid = createComplianceResultForVmQsId(vm.getValue(), profile.getValue());

      if (qid != null) {
         idList.add(qid);
      }
   }

   private static String createRollupComplianceResultQsId(ManagedObjectReference ref) {
      // Each VM has one rollup record per server, keyed "RollupComplianceResult:<vm value>:<server
      // guid>".
      return String.format("RollupComplianceResult:%s:%s",
            ref.getValue(), SpsConfiguration.getServerGuid());
   }

   private RollupComplianceResultImpl getRollupComplianceResult(ManagedObjectReference entityRef,
                                                                boolean create) {
      RollupComplianceResultImpl rv;
      String qid = createRollupComplianceResultQsId(entityRef);
      // When create is true and nothing is stored, a new rollup with an empty result array is
      // returned. It is not persisted until updateRollupComplianceResult runs.
      rv = _inventoryService.queryRollupComplianceResultForVM(qid);
      if (rv == null && create) {
         rv = new RollupComplianceResultImpl();
         rv.setEntity(entityRef);
         rv.setResult(new ComplianceResult[0]);
      }
      return rv;
   }

   private static String aggregateComplianceStatus(String cs1, String cs2) {
      // Precedence is nonCompliant over unknown over compliant. For example, (compliant, unknown)
      // gives unknown, and (unknown, nonCompliant) gives nonCompliant. Any other string counts as
      // compliant.
      if (cs1.equals(NONCOMPLIANT) || cs2.equals(NONCOMPLIANT)) {
         return NONCOMPLIANT;
      } else if (cs1.equals(UNKNOWN) || cs2.equals(UNKNOWN)) {
         return UNKNOWN;
      }
      return COMPLIANT;
   }

   private void updateRollupComplianceResult(RollupComplianceResultImpl rcr) {
      String qId = createRollupComplianceResultQsId(rcr.getEntity());
      try {
         // A rollup with no entries left is deleted from storage instead of being saved empty.
         if (rcr.getResult().length == 0) {
            _inventoryService.removeEntity(qId);
         } else {
            ComplianceResult[] results = rcr.getResult();
            // Folds left from the first entry. A single entry keeps its own status and check time,
            // even when that time is null.
            String cs = results[0].getComplianceStatus();
            Calendar minCheckTime = results[0].getCheckTime();
            for (int i = 1; i < results.length; i++) {
               cs = aggregateComplianceStatus(cs, results[i]
                     .getComplianceStatus());
               Calendar resCheckTime = results[i].getCheckTime();
               // Null check times are ignored. For times 10:05, 10:01 and null, the oldest is
               // 10:01. If every time is null the oldest stays null.
               if (resCheckTime != null && (minCheckTime == null || resCheckTime.compareTo(minCheckTime) < 0)) {
                  minCheckTime = resCheckTime;
               }
            }
            // For example, statuses [compliant, unknown, compliant] roll up to unknown.
            rcr.setRollupComplianceStatus(cs);
            rcr.setOldestCheckTime(minCheckTime);
            _inventoryService.persistEntity(rcr, "RollupStorageComplianceResultForVM", qId);
         }
      } catch (Exception e) {
         _logger.error("ComplianceManager:VM:exception : '", e);
      }
   }

   private static Integer findRollupResultIndex(RollupComplianceResultImpl rcr,
                                                Integer diskKey) {
      // A null disk key selects VM-level entries, and a non-null one selects disk entries. The
      // rollup holds at most one VM-level entry and one entry per disk key, so the first match is
      // the only one.
      boolean useDiskKey = (diskKey != null);
      ComplianceResult[] results = rcr.getResult();
      for (int i = 0; i < results.length; i++) {
         ComplianceResult res = results[i];
         if ((res instanceof ComplianceResultForVmDisk) == useDiskKey) {
            if (!useDiskKey) {
               return new Integer(i);
            }
            VirtualMachineDisk compDisk = ((ComplianceResultForVmDisk) res)
                  .getVmDisk();
            // Disk entries without a disk object can never match and are passed over.
            if (compDisk != null && (compDisk.getDiskKey() == diskKey.intValue())) {
               return new Integer(i);
            }
         }
      }
      // Null means the rollup has no slot for this VM or disk.
      return null;
   }

   private static boolean modifyRollupOnNewCompliance(RollupComplianceResultImpl rcr,
                                                      ComplianceResult newResult,
                                                      boolean newEntry) {
      Integer diskKey = null;

      // A disk result is placed in its disk's slot, and a VM result in the VM-level slot. A disk
      // result without a disk has no slot and changes nothing.
      if (newResult instanceof ComplianceResultForVmDisk) {
         VirtualMachineDisk vmDisk = ((ComplianceResultForVmDisk) newResult)
               .getVmDisk();
         if (vmDisk == null) {
            return false;
         } else {
            diskKey = new Integer(vmDisk.getDiskKey());
         }
      }
      Integer index = findRollupResultIndex(rcr, diskKey);
      ComplianceResult[] results = rcr.getResult();
      // Returns whether the rollup changed, which tells the caller whether to persist it.
      if (index != null) {
         /*
          * When only updating an existing entry, a result that comes from a
          * different profile is left untouched. In this case, return false.
          */
         if (!newEntry && !results[index.intValue()].getProfile().equals(
               newResult.getProfile())) {
            return false;
         }
         // The entry is replaced in place. This works because the array comes straight from the
         // rollup, with no new array set.
         results[index.intValue()] = newResult;

         return true;
      } else {
         // Checks and clears never add slots. Only an association (newEntry true) may create one.
         if (!newEntry) {
            return false;
         }
         // Create a new array and copy the entries
         ComplianceResult[] appendResults = new ComplianceResult[results.length + 1];
         System.arraycopy(results, 0, appendResults, 0, results.length);
         appendResults[results.length] = newResult;
         rcr.setResult(appendResults);

         return true;
      }
   }

   @Override
   public void updateRollupOnAssociate(ManagedObjectReference profile,
                                       ManagedObjectReference entity, VirtualMachineDiskImpl vmd) {
      // Callers must already hold the lock of the VM.
      assert (Thread.holdsLock(VmLocks.getLock(entity)));

      // Associating with no VM leaves no rollup to update.
      if (entity == null) {
         return;
      }

      // Passing true creates the rollup on the first association, so later checks have entries to
      // refresh.
      RollupComplianceResultImpl rcr = getRollupComplianceResult(entity, true);
      ComplianceResultImpl newResult;
      // The new entry starts as UNKNOWN, which makes the rollup unknown or nonCompliant until the
      // entity is checked. An existing slot is overwritten whatever its profile.
      if (vmd == null) {
         newResult = getDefaultComplianceResultForVm(entity, profile);
      } else {
         newResult = getDefaultComplianceResultForVmDisk(vmd, profile);
      }

      // The rollup is persisted only when the slot was replaced or appended.
      if (modifyRollupOnNewCompliance(rcr, newResult, true)) {
         updateRollupComplianceResult(rcr);
      }

   }

   @Override
   public void updateRollupOnDissociate(ManagedObjectReference profile,
                                        ManagedObjectReference entity, VirtualMachineDiskImpl vmd) {
      // Like the associate path, this expects the caller to already hold the VM's lock.
      assert (Thread.holdsLock(VmLocks.getLock(entity)));

      if (entity == null) {
         return;
      }

      // Without an existing rollup there is nothing to dissociate, and no rollup is created.
      RollupComplianceResultImpl rcr = getRollupComplianceResult(entity, false);
      if (rcr == null) {
         return;
      }

      // A null disk selects the VM-level slot. Otherwise the slot is chosen by the disk's key.
      Integer index = null;
      if (vmd == null) {
         // Find profile index from the VM results
         index = findRollupResultIndex(rcr, null);
      } else {
         // Find profile index from the VMDisk results
         index = findRollupResultIndex(rcr, new Integer(vmd.getDiskKey()));
      }

      if (index == null) {
         return;
      }
      int idx = index.intValue();
      ComplianceResult[] results = rcr.getResult();
      // A slot now held by a different profile is left alone, so dissociating a stale profile does
      // not drop the current one.
      if (!results[idx].getProfile().equals(profile)) {
         return;
      }
      // Compact the array
      ComplianceResult[] compactResults = new ComplianceResult[results.length - 1];
      System.arraycopy(results, 0, compactResults, 0, idx);
      System.arraycopy(results, idx + 1, compactResults, idx,
            results.length - (idx + 1));
      rcr.setResult(compactResults);
      // If this removed the last entry, the stored rollup is deleted rather than saved empty.
      updateRollupComplianceResult(rcr);
   }

   private void updateModifiedCompliance(ComplianceResultImpl result) {
      ManagedObjectReference entityRef = result.getEntity();
      // A result with no entity has no lock and no storage key, so it is not stored.
      if (entityRef == null) {
         // Not associated with an entity, do nothing
         return;
      }
      // Storing the result and updating the rollup under the VM's lock keeps the rollup's
      // read-modify-write in step with association changes, which assert this same lock.
      synchronized (VmLocks.getLock(entityRef)) {
         if (result instanceof ComplianceResultForVmDisk) {
            updateStorageComplianceResultForVMDisk((ComplianceResultForVmDiskImpl) result);
         } else {
            updateStorageComplianceResultForVM(result);
         }

         // Without an existing rollup only the individual result is stored. A check never creates
         // a rollup.
         RollupComplianceResultImpl rcr = getRollupComplianceResult(entityRef, false);
         if (rcr == null) {
            // No rollup result to update for this entity, done
            return;
         }
         // The rollup slot is refreshed only if it already holds a result for the same profile.
         if (modifyRollupOnNewCompliance(rcr, result, false)) {
            updateRollupComplianceResult(rcr);
         }
      }
   }

   // Clearing the modified compliance
   private void updateClearedCompliance(ComplianceResultImpl result) {
      ManagedObjectReference entityRef = result.getEntity();
      if (entityRef == null) {
         // Not associated with an entity, do nothing
         return;
      }
      // The key is chosen by the result's type, in the same layout the store methods use, so the
      // removal targets the record they wrote.
      String qId = null;
      if (result instanceof ComplianceResultForVmDisk) {
         qId = createComplianceResultForVmDiskQsId(((ComplianceResultForVmDiskImpl) result)
               .getVmDisk(), result.getProfile().getValue());
      } else {
         qId = createComplianceResultForVmQsId(entityRef.getValue(), result
               .getProfile().getValue());
      }
      if (qId == null) {
         // No unique ID found, nothing to do
         return;
      }
      try {
         // The removal and the rollup update happen together under the VM's lock, the same one the
         // store and association paths use.
         synchronized (VmLocks.getLock(entityRef)) {
            _inventoryService.removeEntity(qId);

            RollupComplianceResultImpl rcr = getRollupComplianceResult(entityRef, false);
            if (rcr == null) {
               // No rollup result to update for this entity, done
               return;
            }
            // A matching slot is replaced by the UNKNOWN placeholder, so a cleared pair makes the
            // rollup at best unknown.
            if (modifyRollupOnNewCompliance(rcr, result, false)) {
               updateRollupComplianceResult(rcr);
            }
         }
      } catch (Exception e) {
         // Failures are only logged, so callers such as clearComplianceStatus still report success
         // for this pair.
         _logger.error("Could not clear the compliance status: ", e);
      }
   }

   @Override
   public void checkDisksLicense(VirtualMachineDisk[] disks) {
      // A null array passes without any check.
      if (disks == null) {
         return;
      }
      for (VirtualMachineDisk disk : disks) {
         // Stops at the first disk whose VM is unlicensed. The disks before it were checked, the
         // rest are not.
         if (!_licenseChecker.checkVmLicense(disk.getVm())) {
            _logger.error("vm is not licensed: " + disk.getVm());
            throw new NotEnoughLicenses();
         }
      }
   }

   @Override
   public void checkVmsLicense(ManagedObjectReference[] vms) {
      // A null array passes. Otherwise every VM must be licensed, or NotEnoughLicenses is thrown
      // at the first one that is not.
      if (vms == null) {
         return;
      }
      for (ManagedObjectReference vm : vms) {
         if (!_licenseChecker.checkVmLicense(vm)) {
            _logger.error("vm is not licensed: " + vm);
            throw new NotEnoughLicenses();
         }
      }
   }

}
