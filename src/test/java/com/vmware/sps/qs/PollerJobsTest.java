/*
 * Runs against the shared SpsFixture, whose inventory is a tree of files that each test edits,
 * moves or deletes. Each test then polls with SpsFixture.waitFor until the SPS stubs' answers
 * reflect the change. The helpers call the asynchronous stub methods through a BlockingFuture, so
 * each query returns its result directly. The class setup first waits for the poller's initial
 * rebuild, so the tests' changes are not undone by the reconciliation that follows it.
 */
package com.vmware.sps.qs;

import static com.vmware.sps.SpsFixture.PROVIDER_UUID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.sps.SpsFixture;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.vim.binding.impl.sps.profile.StorageProfile_Impl;
import com.vmware.vim.binding.impl.sps.profile.VirtualMachineDiskImpl;
import com.vmware.vim.binding.sps.VirtualDiskTaskTracker;
import com.vmware.vim.binding.sps.datastore.StorageCapabilityService;
import com.vmware.vim.binding.sps.datastore.StorageLabelCapability;
import com.vmware.vim.binding.sps.profile.ProfileManager;
import com.vmware.vim.binding.sps.profile.StorageProfile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The poller's jobs (every 10 s): storage provider changes reach the system label capabilities,
 * and removed datastores and VMs leave the capabilities and profiles they were in.
 */
public class PollerJobsTest {

   /**
    * Shared by all tests and set once in start.
    */
   private static SpsFixture _sps;
   private static StorageCapabilityService _capabilities;

   /**
    * Waits for the poller's first run to rebuild the system capabilities; right after that, it
    * reconciles everything with the inventory. The tests change the inventory after it.
    */
   @BeforeClass
   public static void start() throws Exception {
      _sps = SpsFixture.get();
      // Stub of the capability service, whose type and value are both "StorageCapabilityService".
      _capabilities = _sps.stub(StorageCapabilityService.class, "StorageCapabilityService",
            "StorageCapabilityService");
      // A rebuild is detected as a full replacement: the same number of capabilities, with none of
      // the references seen at start. For example, [c1, c2] becoming [c3, c4] ends the wait, while
      // [c1, c3] does not.
      List<ManagedObjectReference> atStart = capabilities();
      SpsFixture.waitFor(() -> capabilities().size() == atStart.size()
            && Collections.disjoint(capabilities(), atStart));
   }

   @Test
   public void providerChangeReachesSystemCapabilities() throws Exception {
      // Renaming the Gold label in the provider's capability file must both add Platinum and drop
      // Gold among the system labels before the wait ends.
      Path gold = _sps.inventory("vasa/" + PROVIDER_UUID + "/capability-gold.xml");
      Files.writeString(gold, Files.readString(gold).replace(">Gold<", ">Platinum<"));
      SpsFixture.waitFor(() -> systemLabels().contains("Platinum")
            && !systemLabels().contains("Gold"));
   }

   @Test
   public void providerRemovedTakesItsSystemCapabilitiesAndComesBack() throws Exception {
      // Moving the provider directory out of the inventory removes the provider, so every system
      // label must disappear. Moving it back must bring Silver back, which also restores the
      // inventory for the other tests.
      Path provider = _sps.inventory("vasa/" + PROVIDER_UUID);
      Path away = _sps.inventory("removed-provider");
      Files.move(provider, away);
      SpsFixture.waitFor(() -> systemLabels().isEmpty());
      Files.move(away, provider);
      SpsFixture.waitFor(() -> systemLabels().contains("Silver"));
   }

   @Test
   public void removedDatastoreLeavesItsCustomCapability() throws Exception {
      // Creates a custom capability; call hands the asynchronous method a future and returns the
      // reference it receives.
      ManagedObjectReference ref = call(f -> _capabilities.createCustomLabelCapability("archive",
            "poller test", f));
      StorageLabelCapability capability =
            _sps.stub(StorageLabelCapability.class, ref.getType(), ref.getValue());
      // The explicit <Void> is needed because nothing in the lambda fixes the type of the result.
      PollerJobsTest.<Void>call(f -> capability.associateDatastore(new ManagedObjectReference[] {
            SpsFixture.ref("Datastore", "datastore-13")}, f));
      // Confirms the association before the datastore file is deleted, so the later wait shows the
      // poller's removal.
      assertTrue(has(call(capability::queryDatastore), "datastore-13"));
      Files.delete(_sps.inventory("vc/datastore-13.xml"));
      SpsFixture.waitFor(() -> !has(call(capability::queryDatastore), "datastore-13"));
   }

   /** The VM gets into the profile behind the licence check, through the task tracker. */
   @Test
   public void removedVmLeavesItsProfile() throws Exception {
      // The profile only gets the VM through a tracked task: task-1 is tracked against the new
      // profile, and the VM joins once the task file's state goes from queued to success.
      StorageProfile_Impl.LabelConfigSpecImpl spec = new StorageProfile_Impl.LabelConfigSpecImpl();
      spec.setName("poller test");
      ManagedObjectReference ref = call(f -> _sps.stub(ProfileManager.class, "SpsProfileManager",
            "StorageProfileManager").createProfile(spec, f));
      VirtualDiskTaskTracker tracker = _sps.stub(VirtualDiskTaskTracker.class,
            "VirtualDiskTaskTracker", "VirtualDiskTaskTracker");
      PollerJobsTest.<Void>call(
            f -> tracker.trackTask(SpsFixture.ref("Task", "task-1"), null, ref, null, false, f));
      Path task = _sps.inventory("vc/task-1.xml");
      Files.writeString(task, Files.readString(task).replace("queued", "success"));
      StorageProfile profile = _sps.stub(StorageProfile.class, ref.getType(), ref.getValue());
      // Waiting for vm-33 to appear first makes its later disappearance the poller's work, not a
      // task that had not yet run.
      SpsFixture.waitFor(() -> has(call(profile::queryEntity), "vm-33"));
      Files.delete(_sps.inventory("vc/vm-33.xml"));
      SpsFixture.waitFor(() -> !has(call(profile::queryEntity), "vm-33"));
   }

   /** What the query service lacks for a disk or a provider is reported, not a crash. */
   @Test
   public void missingDiskAndNamespace() throws Exception {
      // Uses the inventory service directly, outside the stubs. Disk 2000 of vm-31 is found and
      // 2009 is not. For the missing disk, the UUID is null and the container query throws
      // QsQueryException. An unknown provider gives an empty array.
      InventoryServiceImpl inventory = new InventoryServiceImpl();
      VirtualMachineDiskImpl disk = new VirtualMachineDiskImpl();
      disk.setVm(SpsFixture.ref("VirtualMachine", "vm-31"));
      disk.setDiskKey(2000);
      assertTrue(inventory.isValidVirtualMachineDisk(disk));
      disk.setDiskKey(2009);
      assertFalse(inventory.isValidVirtualMachineDisk(disk));
      assertNull(inventory.getVirtualDiskUUID("vm-31", "2009"));
      try {
         inventory.queryContainerId(disk.getVm(), "2009");
         fail("a disk without a datastore URL gave a container id");
      } catch (QsQueryException expected) {
      }
      assertEquals(0, inventory.queryCapabilityProfile("no-such-provider").length);
   }

   /**
    * Keeps only labels whose capability reference type is DatastoreSystemLabelCapability, so
    * custom labels such as "archive" never affect the label checks.
    */
   private static List<String> systemLabels() throws Exception {
      List<String> labels = new ArrayList<String>();
      StorageLabelCapability.Information[] infos =
            call(f -> _capabilities.queryLabelCapabilityInfo(null, f));
      for (StorageLabelCapability.Information info : infos) {
         if ("DatastoreSystemLabelCapability".equals(info.getCapability().getType())) {
            labels.add(info.getLabel());
         }
      }
      return labels;
   }

   private static List<ManagedObjectReference> capabilities() throws Exception {
      ManagedObjectReference[] refs = call(_capabilities::queryCapability);
      return Arrays.asList(refs);
   }

   /**
    * A null array counts as not containing the value: has(null, "vm-33") is false.
    */
   private static boolean has(ManagedObjectReference[] refs, String value) {
      for (int i = 0; refs != null && i < refs.length; i++) {
         if (refs[i].getValue().equals(value)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Gives the asynchronous method a fresh BlockingFuture, then waits in get for the answer the
    * method puts into it.
    */
   private static <T> T call(Consumer<Future<T>> call) throws Exception {
      BlockingFuture<T> result = new BlockingFuture<T>();
      call.accept(result);
      return result.get();
   }
}
