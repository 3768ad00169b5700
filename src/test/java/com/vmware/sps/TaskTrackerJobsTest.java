/*
 * Creates the profile "tracked" with system label Gold, has the task tracker follow task-1 with
 * rollup checking, and marks the task succeeded in the inventory file. It then polls until the
 * profile's entities are exactly vm-33, and until the compliance manager gives one rollup result
 * for it, nonCompliant.
 */
package com.vmware.sps;

import static com.vmware.sps.SpsFixture.call;

import com.vmware.vim.binding.sps.profile.ComplianceManager;
import com.vmware.vim.binding.sps.profile.RollupComplianceResult;
import com.vmware.vim.binding.sps.profile.StorageProfile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;

import org.junit.Test;

/**
 * The task tracker: when a tracked task succeeds, the VM of its result joins the home profile and
 * its rollup compliance is checked.
 */
public class TaskTrackerJobsTest {

   @Test
   public void succeededTaskAssociatesItsVmAndChecksRollup() throws Exception {
      SpsFixture sps = SpsFixture.get();
      ManagedObjectReference ref = sps.profile("tracked", "Gold");
      sps.trackTask1(ref, true);
      ManagedObjectReference[] vm = {SpsFixture.ref("VirtualMachine", "vm-33")};
      StorageProfile profile = sps.stub(StorageProfile.class, ref.getType(), ref.getValue());
      // Arrays.equals compares element by element, so any extra entity keeps the wait going.
      SpsFixture.waitFor(() -> Arrays.equals(vm, profile.getEntity()));
      ComplianceManager manager = sps.stub(ComplianceManager.class, "SpsComplianceManager",
            "ComplianceManager");
      SpsFixture.waitFor(() -> {
         RollupComplianceResult[] rollup = call(f -> manager.queryRollupComplianceStatus(vm, f));
         return rollup.length == 1 && "nonCompliant".equals(rollup[0].getRollupComplianceStatus());
      });
   }
}
