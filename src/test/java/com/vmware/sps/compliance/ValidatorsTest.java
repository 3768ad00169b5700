/*
 * Calls each validator's isValidParam directly, without a running program. inventory builds an
 * InventoryService proxy from "method:key" facts, and adapterServer holds one profile object, for
 * mo-live. check turns each outcome into a string: "valid" when the validator accepts and leaves
 * the future alone, otherwise the fault's class and its property or name. Each test pairs rejected
 * inputs with the expected fault string and ends with accepted ones.
 */
package com.vmware.sps.compliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.sps.InventoryService;
import com.vmware.sps.profile.StorageProfileData;
import com.vmware.vim.binding.impl.sps.VirtualDiskMarkerImpl;
import com.vmware.vim.binding.impl.sps.profile.StorageProfile_Impl;
import com.vmware.vim.binding.impl.sps.profile.VirtualMachineDiskImpl;
import com.vmware.vim.binding.impl.vim.profile.Profile_Impl;
import com.vmware.vim.binding.sps.VirtualDiskMarker;
import com.vmware.vim.binding.sps.profile.StorageProfile;
import com.vmware.vim.binding.vim.fault.AlreadyExists;
import com.vmware.vim.binding.vim.fault.DuplicateName;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.junit.Test;

/**
 * The accept and reject branches of the call validators, with the fault each rejection sets.
 */
public class ValidatorsTest {

   /**
    * new char[512] is all '\0', so replacing '\0' gives 512 'n's; 512 characters are accepted
    * below and MAX_NAME + "n" (513) is rejected.
    */
   private static final String MAX_NAME = new String(new char[512]).replace('\0', 'n');

   /**
    * An inventory that knows only the facts "method:key", the key being the string or reference
    * value asked about. Like the real one, it fails on a null reference.
    */
   private static InventoryService inventory(String... facts) {
      // Facts are held as "methodName:key", e.g. "isDatastorePresent:ds-1" makes
      // isDatastorePresent true for a reference whose value is "ds-1".
      final Set<String> known = new HashSet<String>(Arrays.asList(facts));
      return (InventoryService) Proxy.newProxyInstance(InventoryService.class.getClassLoader(),
            new Class<?>[] {InventoryService.class}, (proxy, method, args) -> {
               // Only the first argument counts; for a reference the key is its value, so the
               // reference type plays no part, and strings are used as they are.
               Object key = args[0] instanceof ManagedObjectReference
                     ? ((ManagedObjectReference) args[0]).getValue() : args[0];
               // A null argument or a reference with a null value throws, so asking the inventory
               // about null fails the test instead of answering false.
               if (key == null) {
                  throw new NullPointerException(method.getName());
               }
               boolean present = known.contains(method.getName() + ":" + key);
               if (method.getReturnType() == boolean.class) {
                  return present;
               }
               // Any method returning neither boolean nor StorageProfileData throws, so a
               // validator calling another inventory method shows up as an error.
               if (method.getReturnType() != StorageProfileData.class) {
                  throw new UnsupportedOperationException(method.getName());
               }
               // An unknown key gives null; a known one gives data whose moId is "mo-" + key, e.g.
               // "live" gives "mo-live", the one object adapterServer holds.
               StorageProfileData data = null;
               if (present) {
                  data = new StorageProfileData();
                  data.setMoId("mo-" + key);
               }
               return data;
            });
   }

   /** Serves a profile object for the stored profile "live" only. */
   private static AdapterServer adapterServer() {
      // The proxied StorageProfile answers every call with this reference. The home and disk
      // checks rely on the server then holding mo-live but not mo-stored.
      final ManagedObjectReference ref = ref("SpsStorageProfile", "mo-live");
      AdapterServer server = new AdapterServer();
      server.registerManagedObject((ManagedObject) Proxy.newProxyInstance(
            StorageProfile.class.getClassLoader(), new Class<?>[] {StorageProfile.class},
            (proxy, method, args) -> ref));
      return server;
   }

   /**
    * @return "valid", or the fault the validator set: its class and its argument
    */
   private static <T> String check(Validator<T> validator, T param) throws Exception {
      BlockingFuture<Object> future = new BlockingFuture<Object>();
      // The contract checked here: true must leave the future open, and false must have completed
      // it.
      if (validator.isValidParam(param, future)) {
         assertFalse("valid but completed", future.isDone());
         return "valid";
      }
      assertTrue("invalid but no fault set", future.isDone());
      try {
         // A future completed with a value instead of a fault gives "result " plus that value,
         // which no expected string matches.
         return "result " + future.get();
      } catch (ExecutionException e) {
         Throwable f = e.getCause();
         // InvalidArgument shows its invalid property and AlreadyExists or DuplicateName their
         // name, e.g. "InvalidArgument:capability.label"; any other fault class fails the last
         // cast.
         return f.getClass().getSimpleName() + ":" + (f instanceof InvalidArgument
               ? ((InvalidArgument) f).getInvalidProperty() : f instanceof AlreadyExists
               ? ((AlreadyExists) f).getName() : ((DuplicateName) f).getName());
      }
   }

   private static ManagedObjectReference ref(String type, String value) {
      ManagedObjectReference ref = new ManagedObjectReference();
      ref.setType(type);
      ref.setValue(value);
      return ref;
   }

   private static VirtualDiskMarker marker(Integer key, Class<?> controller, Integer bus,
         Integer unit, String profile) {
      VirtualDiskMarkerImpl marker = new VirtualDiskMarkerImpl();
      marker.setDiskKey(key);
      marker.setControllerType(controller);
      marker.setBusNumber(bus);
      marker.setUnitNumber(unit);
      // A profile given by name becomes an SpsStorageProfile reference with that name as its
      // value; null leaves the marker without a profile.
      marker.setProfile(profile == null ? null : ref("SpsStorageProfile", profile));
      return marker;
   }

   @Test
   public void capabilityLabel() throws Exception {
      // A label known either as a custom label or as a system label counts as taken.
      CapabilityLabelValidator v = new CapabilityLabelValidator(
            inventory("isCustomLabelPresent:gold", "isSystemLabelPresent:vendor.fast"));
      // Null, whitespace-only and 513-character labels are all rejected on the same property.
      assertEquals("InvalidArgument:capability.label", check(v, null));
      assertEquals("InvalidArgument:capability.label", check(v, " \t"));
      assertEquals("InvalidArgument:capability.label", check(v, MAX_NAME + "n"));
      assertEquals("AlreadyExists:capability.label", check(v, "gold"));
      assertEquals("AlreadyExists:capability.label", check(v, "vendor.fast"));
      assertEquals("valid", check(v, MAX_NAME));
   }

   @Test
   public void profileSpec() throws Exception {
      // "mine" is the name of the profile being changed; "mine" and "taken" are both stored
      // profiles.
      ConfigSpecValidator v = new ConfigSpecValidator("mine",
            inventory("isValidStorageProfile:mine", "isValidStorageProfile:taken"));
      Profile_Impl.CreateSpecImpl notLabelSpec = new Profile_Impl.CreateSpecImpl();
      notLabelSpec.setName("other");
      // A plain Profile create spec, not a label config spec, is rejected on "spec" before its
      // name is looked at.
      assertEquals("InvalidArgument:spec", check(v, notLabelSpec));
      String[] badNames = {null, "", MAX_NAME + "n"};
      for (String name : badNames) {
         assertEquals("InvalidArgument:spec.name", check(v, spec(name)));
      }
      // A clash with another stored profile gives DuplicateName carrying the clashing name.
      assertEquals("DuplicateName:taken", check(v, spec("taken")));
      // keeping its own name is no clash
      assertEquals("valid", check(v, spec("mine")));
      assertEquals("valid", check(v, spec(MAX_NAME)));
   }

   private static StorageProfile.LabelConfigSpec spec(String name) {
      StorageProfile_Impl.LabelConfigSpecImpl spec = new StorageProfile_Impl.LabelConfigSpecImpl();
      spec.setName(name);
      return spec;
   }

   @Test
   public void datastoreAndPod() throws Exception {
      InventoryService inventory = inventory("isDatastorePresent:ds-1", "isStoragePodPresent:pod-1");
      DatastoreValidator ds = new DatastoreValidator(inventory);
      ManagedObjectReference ds1 = ref("Datastore", "ds-1");
      assertEquals("InvalidArgument:datastore", check(ds, null));
      // One null element or one unknown datastore (ds-2) rejects the whole array, even though ds-1
      // is known.
      assertEquals("InvalidArgument:datastore",
            check(ds, new ManagedObjectReference[] {ds1, null}));
      assertEquals("InvalidArgument:datastore",
            check(ds, new ManagedObjectReference[] {ds1, ref("Datastore", "ds-2")}));
      assertEquals("valid", check(ds, new ManagedObjectReference[] {ds1}));

      StoragePodValidator pod = new StoragePodValidator(inventory);
      // A null pod is rejected, unlike the null VM accepted below.
      assertEquals("InvalidArgument:pod", check(pod, null));
      assertEquals("InvalidArgument:pod", check(pod, ref("StoragePod", "pod-2")));
      assertEquals("valid", check(pod, ref("StoragePod", "pod-1")));
   }

   @Test
   public void vmAndVmDisk() throws Exception {
      InventoryService inventory = inventory("isValidVirtualMachine:vm-1");
      VmValidator vm = new VmValidator(inventory);
      // A null VM is accepted; only a VM the inventory does not know is rejected.
      assertEquals("valid", check(vm, null));
      assertEquals("valid", check(vm, ref("VirtualMachine", "vm-1")));
      assertEquals("InvalidArgument:vm", check(vm, ref("VirtualMachine", "vm-2")));

      VmDiskValidator disk = new VmDiskValidator(inventory);
      VirtualMachineDiskImpl vmDisk = new VirtualMachineDiskImpl();
      vmDisk.setVm(ref("VirtualMachine", "vm-2"));
      // A null disk and a disk whose VM is unknown are rejected with different property strings.
      assertEquals("InvalidArgument:Null VirtualMachineDisk", check(disk, null));
      assertEquals("InvalidArgument:VirtualMachineDisk", check(disk, vmDisk));
      vmDisk.setVm(ref("VirtualMachine", "vm-1"));
      assertEquals("valid", check(disk, vmDisk));
   }

   @Test
   public void homeAndDiskProfiles() throws Exception {
      // Both "stored" and "live" have stored data, but only live has an object in the adapter
      // server.
      InventoryService inventory = inventory("getStorageProfile:stored", "getStorageProfile:live");
      AdapterServer server = adapterServer();
      VmHomeProfileValidator home = new VmHomeProfileValidator(inventory, server);
      assertEquals("valid", check(home, null));
      // "none" has no stored data at all.
      assertEquals("InvalidArgument:vmHomeProfile", check(home, ref("SpsStorageProfile", "none")));
      // stored, but no object serves it
      assertEquals("InvalidArgument:vmHomeProfile",
            check(home, ref("SpsStorageProfile", "stored")));
      assertEquals("valid", check(home, ref("SpsStorageProfile", "live")));

      DiskProfileValidator disks = new DiskProfileValidator(inventory, server);
      // A marker named by disk key 2000 alone, with the served profile, is accepted.
      VirtualDiskMarker good = marker(2000, null, null, null, "live");
      assertEquals("valid", check(disks, null));
      assertEquals("InvalidArgument:disk", check(disks, new VirtualDiskMarker[] {null}));
      // Every element is checked, so a good first marker does not save a bad second one. A marker
      // without a disk key needs a controller type, bus number and unit number, in that order;
      // e.g. marker(null, Object.class, null, 0, null) fails on busNumber.
      assertEquals("InvalidArgument:disk.controllerType",
            check(disks, new VirtualDiskMarker[] {good, marker(null, null, 0, 0, null)}));
      assertEquals("InvalidArgument:disk.busNumber",
            check(disks, new VirtualDiskMarker[] {marker(null, Object.class, null, 0, null)}));
      assertEquals("InvalidArgument:disk.unitNumber",
            check(disks, new VirtualDiskMarker[] {marker(null, Object.class, 0, null, null)}));
      // Disk profiles are held to the home profile's rule: unknown ("none") and stored but not
      // served ("stored") both fail.
      assertEquals("InvalidArgument:disk.profile",
            check(disks, new VirtualDiskMarker[] {marker(2000, null, null, null, "none")}));
      assertEquals("InvalidArgument:disk.profile",
            check(disks, new VirtualDiskMarker[] {marker(2000, null, null, null, "stored")}));
      // A marker with controller, bus and unit set and no profile is accepted.
      assertEquals("valid",
            check(disks, new VirtualDiskMarker[] {good, marker(null, Object.class, 0, 1, null)}));
   }

   @Test
   public void trackTaskChecksVmThenHomeThenDisks() throws Exception {
      TrackTaskValidator v = new TrackTaskValidator(
            inventory("isValidVirtualMachine:vm-1", "getStorageProfile:live"), adapterServer());
      ManagedObjectReference vm1 = ref("VirtualMachine", "vm-1");
      ManagedObjectReference none = ref("SpsStorageProfile", "none");
      ManagedObjectReference live = ref("SpsStorageProfile", "live");
      VirtualDiskMarker[] bad = {null};
      // Order is VM, then home profile, then disks; the later arguments are bad too, so the first
      // failing check decides the fault.
      assertEquals("InvalidArgument:vm",
            check(v, new Object[] {ref("VirtualMachine", "vm-2"), none, bad}));
      assertEquals("InvalidArgument:vmHomeProfile", check(v, new Object[] {vm1, none, bad}));
      assertEquals("InvalidArgument:disk", check(v, new Object[] {vm1, live, bad}));
      // without a VM the disks are not looked at
      assertEquals("valid", check(v, new Object[] {null, live, bad}));
      // With a known VM, the served home profile and a well-formed disk marker, all three checks
      // pass.
      assertEquals("valid", check(v, new Object[] {vm1, live,
            new VirtualDiskMarker[] {marker(2000, null, null, null, "live")}}));
   }
}
