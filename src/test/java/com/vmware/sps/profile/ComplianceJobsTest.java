/*
 * Tests the compliance manager on vm-33. start builds the manager stub, creates a profile through
 * the fixture and has the fixture track a task on it, then waits until the profile lists one
 * entity, so every test sees the association in place. The tests cover the check result when SPBM
 * is disabled, the stored rollup and per-profile results, and matching datastores.
 */
package com.vmware.sps.profile;

import static org.junit.Assert.assertEquals;

import com.vmware.sps.SpsFixture;
import com.vmware.vim.binding.sps.profile.ComplianceManager;
import com.vmware.vim.binding.sps.profile.RollupComplianceResult;
import com.vmware.vim.binding.sps.profile.StorageProfile;
import com.vmware.vim.binding.vim.profile.ComplianceResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The compliance manager on vm-33, which the task tracker has put in a Gold profile: the licence
 * refusal as the check's result, the stored results and rollup, and matching datastores.
 */
public class ComplianceJobsTest {

   /**
    * An array of one, because the manager's methods take arrays of entities.
    */
   private static final ManagedObjectReference[] VM33 =
         {SpsFixture.ref("VirtualMachine", "vm-33")};

   private static ComplianceManager _manager;
   /**
    * Also an array of one, for the same reason; it holds the profile created in start.
    */
   private static ManagedObjectReference[] _profile;

   @BeforeClass
   public static void start() throws Exception {
      SpsFixture sps = SpsFixture.get();
      _manager = sps.stub(ComplianceManager.class, "SpsComplianceManager", "ComplianceManager");
      _profile = new ManagedObjectReference[] {sps.profile("gold", "Gold")};
      sps.trackTask1(_profile[0], false);
      StorageProfile profile = sps.stub(StorageProfile.class, _profile[0].getType(),
            _profile[0].getValue());
      // Until the profile lists exactly one entity, the tests would be checking a VM with no
      // profile.
      SpsFixture.waitFor(() -> profile.getEntity().length == 1);
   }

   @Test
   public void checkOfUnlicensedVmIsNonCompliantWithSpbmDisabled() throws Exception {
      // One profile and one VM give one result, taken as element 0.
      ComplianceResult result = SpsFixture.<ComplianceResult[]>call(
            f -> _manager.checkStorageProfileCompliance(_profile, VM33, f))[0];
      assertEquals("nonCompliant", result.getComplianceStatus());
      // The failure type and the message key both identify the disabled state.
      assertEquals("SPBM.Disabled", result.getFailure()[0].getFailureType());
      assertEquals("com.vmware.vim.sps.error.spbmDisabled",
            result.getFailure()[0].getMessage().getKey());
   }

   @Test
   public void rollupCheckIsStoredWithItsResults() throws Exception {
      // The check runs first so that the queries below have a stored result to return.
      RollupComplianceResult checked = SpsFixture.<RollupComplianceResult[]>call(
            f -> _manager.checkRollupCompliance(VM33, f))[0];
      RollupComplianceResult stored = SpsFixture.<RollupComplianceResult[]>call(
            f -> _manager.queryRollupComplianceStatus(VM33, f))[0];
      assertEquals("nonCompliant", stored.getRollupComplianceStatus());
      // Equal check times show the query returned the stored result of this check rather than
      // running a new one.
      assertEquals(checked.getOldestCheckTime().getTimeInMillis(),
            stored.getOldestCheckTime().getTimeInMillis());
      ComplianceResult result = SpsFixture.<ComplianceResult[]>call(
            f -> _manager.queryComplianceStatus(_profile, VM33, f))[0];
      // The per-profile result is stored against the profile from start and carries the check time
      // of the rollup's first result.
      assertEquals(_profile[0], result.getProfile());
      assertEquals(checked.getResult()[0].getCheckTime().getTimeInMillis(),
            result.getCheckTime().getTimeInMillis());
   }

   @Test
   public void vmMatchesTheDatastoresOfItsProfile() throws Exception {
      // Only datastore-11 is expected to match vm-33's profile.
      ManagedObjectReference[] gold = {SpsFixture.ref("Datastore", "datastore-11")};
      // The poller's first round after the start rebuilds the system labels for a while.
      SpsFixture.waitFor(() -> Arrays.equals(gold, SpsFixture.<ManagedObjectReference[]>call(
            f -> _manager.queryMatchingDatastore(VM33, null, f))));
   }
}
