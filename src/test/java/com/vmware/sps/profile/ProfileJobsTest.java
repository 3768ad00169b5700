/*
 * Tests storage profiles through the profile manager stub and through profile stubs built from the
 * references the fixture returns. The restart helper builds a fresh StorageProfileManagerImpl by
 * hand and runs initializeService on it, so the test can see what a new start would load from the
 * store. The destroy and load-at-start tests compare the live manager against such a restarted
 * one.
 */
package com.vmware.sps.profile;

import static com.vmware.sps.SpsFixture.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.sps.SpsFixture;
import com.vmware.sps.datastore.StorageCapabilityServiceImpl;
import com.vmware.sps.qs.InventoryServiceImpl;
import com.vmware.vim.binding.impl.sps.profile.StorageProfile_Impl;
import com.vmware.vim.binding.impl.sps.profile.VirtualMachineDiskImpl;
import com.vmware.vim.binding.sps.datastore.StorageCapabilityService;
import com.vmware.vim.binding.sps.datastore.StorageLabelCapability;
import com.vmware.vim.binding.sps.profile.ProfileManager;
import com.vmware.vim.binding.sps.profile.StorageProfile;
import com.vmware.vim.binding.sps.profile.VirtualMachineDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotEnoughLicenses;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.BeanUtils;

/**
 * Storage profiles through the profile manager: create, matching, the licence refusal of
 * associate, update, export, destroy, and the stored profiles loaded again at start.
 */
public class ProfileJobsTest {

   /**
    * The VM the licence tests and the load-at-start test use; the tests treat it as unlicensed.
    */
   private static final ManagedObjectReference VM33 = SpsFixture.ref("VirtualMachine", "vm-33");

   private static SpsFixture _sps;
   private static ProfileManager _manager;

   @BeforeClass
   public static void start() throws Exception {
      _sps = SpsFixture.get();
      _manager = _sps.stub(ProfileManager.class, "SpsProfileManager", "StorageProfileManager");
   }

   @Test
   public void createdProfileIsListed() throws Exception {
      // The fixture returns the new profile's reference, which is then looked up in the manager's
      // list.
      ManagedObjectReference ref = _sps.profile("created", "Gold");
      assertTrue(Arrays.asList(_manager.getProfile()).contains(ref));
      assertEquals("created", profile(ref).getName());
   }

   @Test
   public void profileMatchesDatastoresAndPodsOfItsLabel() throws Exception {
      StorageCapabilityService service = _sps.stub(StorageCapabilityService.class,
            "StorageCapabilityService", "StorageCapabilityService");
      // The custom label pod-wide is attached to datastore-11 and datastore-12 before the profile
      // is created.
      ManagedObjectReference cap = call(f -> service.createCustomLabelCapability("pod-wide", "",
            f));
      ManagedObjectReference[] datastores = {ds("datastore-11"), ds("datastore-12")};
      SpsFixture.<Void>call(f -> _sps.stub(StorageLabelCapability.class, cap.getType(),
            cap.getValue()).associateDatastore(datastores, f));
      StorageProfile_Impl.LabelConfigSpecImpl spec = new StorageProfile_Impl.LabelConfigSpecImpl();
      spec.setName("matching");
      // The spec names only the custom label and no system label, so matching rests on the two
      // datastores attached above.
      spec.setCustomLabel(new String[] {"pod-wide"});
      StorageProfile profile = profile(call(f -> _manager.createProfile(spec, f)));
      assertArrayEquals(datastores, SpsFixture.<ManagedObjectReference[]>call(
            f -> profile.queryMatchingDatastore(null, f)));
      // group-p21 is the expected pod, because both of its datastores carry the label.
      assertArrayEquals(new ManagedObjectReference[] {SpsFixture.ref("StoragePod", "group-p21")},
            SpsFixture.<ManagedObjectReference[]>call(
                  f -> profile.queryMatchingStoragePod(null, f)));
   }

   @Test
   public void associateRefusesUnlicensedVm() throws Exception {
      StorageProfile profile = profile(_sps.profile("unlicensed", "Gold"));
      try {
         // This method is synchronous, so the licence fault is thrown directly.
         profile.associateEntities(new ManagedObjectReference[] {VM33});
         fail("An unlicensed VM was associated");
      } catch (NotEnoughLicenses e) {
         // The refusal must leave the profile with no entities.
         assertEquals(0, profile.getEntity().length);
      }
      VirtualMachineDiskImpl disk = new VirtualMachineDiskImpl();
      disk.setVm(VM33);
      // A disk of the same VM, so the disk path meets the same licence check.
      disk.setDiskKey(2000);
      try {
         SpsFixture.<Void>call(f -> profile.associateVirtualDisk(new VirtualMachineDisk[] {disk},
               f));
         fail("A disk of an unlicensed VM was associated");
      } catch (ExecutionException e) {
         // The asynchronous path delivers the fault as the cause of an ExecutionException.
         assertTrue(e.getCause() instanceof NotEnoughLicenses);
         assertEquals(0, SpsFixture.<VirtualMachineDisk[]>call(
               f -> profile.queryAssociatedDisk(f)).length);
      }
   }

   @Test
   public void updateRenamesAndRelabels() throws Exception {
      StorageProfile profile = profile(_sps.profile("before-update", "Gold"));
      StorageProfile_Impl.LabelConfigSpecImpl spec = new StorageProfile_Impl.LabelConfigSpecImpl();
      spec.setName("updated");
      // Replaces the profile's labels with the system label Bronze, so only datastore-13 should
      // match afterwards.
      spec.setSystemLabel(new String[] {"Bronze"});
      SpsFixture.<Void>call(f -> profile.update(spec, f));
      // The new name is visible straight after update returns.
      assertEquals("updated", profile.getName());
      // The poller's first round after the start rebuilds the system labels for a while.
      SpsFixture.waitFor(() -> Arrays.equals(new ManagedObjectReference[] {ds("datastore-13")},
            SpsFixture.<ManagedObjectReference[]>call(
                  f -> profile.queryMatchingDatastore(null, f))));
   }

   @Test
   public void exportHoldsNameAndLabels() throws Exception {
      String xml = profile(_sps.profile("exported", "Silver")).exportProfile();
      // The XML is the failure message, so a failed check shows the whole export.
      assertTrue(xml, xml.contains(">exported</name>") && xml.contains(">Silver<"));
   }

   @Test
   public void destroyedProfileIsGone() throws Exception {
      ManagedObjectReference ref = _sps.profile("destroyed", "Gold");
      profile(ref).destroy();
      assertFalse(Arrays.asList(_manager.getProfile()).contains(ref));
      // A freshly loaded manager must not list the profile either, so the destroy also reaches the
      // store.
      assertFalse(Arrays.asList(restart().getProfile()).contains(ref));
   }

   @Test
   public void storedProfileWithItsVmIsLoadedAtStart() throws Exception {
      ManagedObjectReference ref = _sps.profile("stored", "Silver");
      _sps.trackTask1(ref, false);
      // Each restart builds a new manager; the wait repeats until one of them finds the VM's
      // profile.
      SpsFixture.waitFor(() -> restart().findAssociatedProfileInMemory(VM33) != null);
      // A further restart loads the store again and checks the loaded profile's reference and
      // name.
      StorageProfileImpl loaded = restart().findAssociatedProfileInMemory(VM33);
      assertEquals(ref, loaded._getRef());
      assertEquals("stored", loaded.getName());
   }

   /** A profile manager wired like the bean, with the stored profiles loaded as at start. */
   private static StorageProfileManagerImpl restart() {
      // One AdapterServer is shared by all three services.
      AdapterServer server = new AdapterServer();
      // BeanUtils.instantiateClass also works when the no-argument constructor is not public.
      InventoryServiceImpl inventory = BeanUtils.instantiateClass(InventoryServiceImpl.class);
      ComplianceManagerImpl compliance = new ComplianceManagerImpl();
      compliance.setAdapterServer(server);
      compliance.setInventoryService(inventory);
      StorageCapabilityServiceImpl capabilities = new StorageCapabilityServiceImpl();
      capabilities.setAdapterServer(server);
      capabilities.setInventoryService(inventory);
      StorageProfileManagerImpl manager = new StorageProfileManagerImpl();
      manager.setAdapterServer(server);
      manager.setComplianceManager(compliance);
      manager.setInventoryService(inventory);
      manager.setStorageCapabilityService(capabilities);
      // Runs after every setter because loading the stored profiles uses the wired services.
      manager.initializeService();
      return manager;
   }

   /**
    * Builds a profile stub from the reference's own type and value.
    */
   private static StorageProfile profile(ManagedObjectReference ref) {
      return _sps.stub(StorageProfile.class, ref.getType(), ref.getValue());
   }

   private static ManagedObjectReference ds(String value) {
      return SpsFixture.ref("Datastore", value);
   }
}
