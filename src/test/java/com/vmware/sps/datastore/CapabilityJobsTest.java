/*
 * Tests the custom label capabilities of the storage capability service through fixture stubs. One
 * shared service stub is built in start. Most tests make a label with create, bind it to
 * datastores with attach and then query by datastore, by pod or on the label itself. Every label
 * name is different, but the tests attach their labels to the same few datastores. Calls go
 * through SpsFixture.call, which hands a future to the asynchronous method and returns the value
 * that future receives.
 */
package com.vmware.sps.datastore;

import static com.vmware.sps.SpsFixture.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.sps.SpsFixture;
import com.vmware.vim.binding.sps.datastore.StorageCapabilityService;
import com.vmware.vim.binding.sps.datastore.StorageLabelCapability;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Custom label capabilities on the test inventory: create, the queries by datastore and by pod,
 * attach, detach and destroy. The system labels come from the storage provider.
 */
public class CapabilityJobsTest {

   /**
    * Set once in start and used by every test and helper to build stubs.
    */
   private static SpsFixture _sps;
   private static StorageCapabilityService _service;

   @BeforeClass
   public static void start() throws Exception {
      _sps = SpsFixture.get();
      // The stub is bound to the managed object type and id passed as the second and third
      // arguments.
      _service = _sps.stub(StorageCapabilityService.class, "StorageCapabilityService",
            "StorageCapabilityService");
   }

   @Test
   public void createdLabelIsListedWithItsDescription() throws Exception {
      // The new capability's reference is the result; it is used below both as a query argument
      // and as the value looked for in the full list.
      ManagedObjectReference cap = call(f -> _service.createCustomLabelCapability("created",
            "fast disks", f));
      // The explicit type argument is needed because the result is indexed at once, which gives
      // inference no target type; one reference goes in, so element 0 is its information.
      StorageLabelCapability.Information info = SpsFixture.<StorageLabelCapability.Information[]>
            call(f -> _service.queryLabelCapabilityInfo(new ManagedObjectReference[] {cap}, f))[0];
      assertEquals("created", info.getLabel());
      assertEquals("fast disks", info.getDescription());
      // The method reference fits call because getCapability takes only the future.
      assertTrue(Arrays.asList(call(_service::getCapability)).contains(cap));
   }

   @Test
   public void datastoreHasItsCustomAndSystemLabels() throws Exception {
      // Only the custom label is attached here; the test expects the system label Bronze to be on
      // datastore-13 as well.
      attach(create("by-datastore"), "datastore-13");
      // Sets are compared, so label order does not matter, but a missing or extra label counts as
      // a mismatch.
      Set<String> expected = new HashSet<String>(Arrays.asList("by-datastore", "Bronze"));
      // The poller's first round after the start rebuilds the system labels for a while.
      SpsFixture.waitFor(() -> {
         // The references are fetched again on every poll, so each attempt queries the current set
         // of capabilities.
         ManagedObjectReference[] caps = call(f -> _service.queryDatastoreCapability(
               ds("datastore-13"), f));
         Set<String> labels = new HashSet<String>();
         // Only the second call is guarded, because only it can be handed a reference that is no
         // longer valid.
         try {
            for (StorageLabelCapability.Information info : SpsFixture
                  .<StorageLabelCapability.Information[]>call(
                        f -> _service.queryLabelCapabilityInfo(caps, f))) {
               labels.add(info.getLabel());
            }
         } catch (ExecutionException e) {
            return false; // a system label rebuilt between the two calls
         }
         // Exact equality, not containment, so a stray label from another test on datastore-13
         // would also keep the wait going.
         return labels.equals(expected);
      });
   }

   @Test
   public void podHasTheLabelOfAllItsDatastores() throws Exception {
      ManagedObjectReference cap = create("by-pod");
      // The label is attached to both datastores so that the pod query can report it for the whole
      // pod.
      attach(cap, "datastore-11", "datastore-12");
      ManagedObjectReference[] caps = call(f -> _service.queryStoragePODCapability(
            SpsFixture.ref("StoragePod", "group-p21"), f));
      // The array must hold exactly this one capability.
      assertArrayEquals(new ManagedObjectReference[] {cap}, caps);
   }

   @Test
   public void attachedDatastoresAreTheLabels() throws Exception {
      // attach returns the label's own stub, so the datastores are queried from the label's side
      // rather than the service's.
      StorageLabelCapability cap = attach(create("attached"), "datastore-11", "datastore-12");
      // assertArrayEquals checks order, so the datastores are expected back in the order they were
      // attached.
      assertArrayEquals(new ManagedObjectReference[] {ds("datastore-11"), ds("datastore-12")},
            call(cap::queryDatastore));
   }

   @Test
   public void detachedDatastoreLosesTheLabel() throws Exception {
      ManagedObjectReference ref = create("detached");
      StorageLabelCapability cap = attach(ref, "datastore-12");
      // The Void type argument fixes T so that f matches the future type dissociateDatastore
      // takes.
      SpsFixture.<Void>call(f -> cap.dissociateDatastore(
            new ManagedObjectReference[] {ds("datastore-12")}, f));
      assertFalse(Arrays.asList(SpsFixture.<ManagedObjectReference[]>call(
            f -> _service.queryDatastoreCapability(ds("datastore-12"), f))).contains(ref));
   }

   @Test
   public void destroyedLabelIsGoneFromServiceAndDatastore() throws Exception {
      ManagedObjectReference ref = create("destroyed");
      StorageLabelCapability cap = attach(ref, "datastore-12");
      SpsFixture.<Void>call(cap::destroy);
      // The label must be gone both from the service's full list and from the datastore it was
      // attached to.
      assertFalse(Arrays.asList(call(_service::getCapability)).contains(ref));
      assertFalse(Arrays.asList(SpsFixture.<ManagedObjectReference[]>call(
            f -> _service.queryDatastoreCapability(ds("datastore-12"), f))).contains(ref));
   }

   /**
    * The label text is also used as the description.
    */
   private static ManagedObjectReference create(String label) throws Exception {
      return call(f -> _service.createCustomLabelCapability(label, label, f));
   }

   /**
    * Returns the stub of the capability so callers can go on using it; with no datastore names an
    * empty array is associated.
    */
   private static StorageLabelCapability attach(ManagedObjectReference ref, String... datastores)
         throws Exception {
      // The stub is built from the reference's own type and value, so any capability reference
      // returned by the service works here.
      StorageLabelCapability cap = _sps.stub(StorageLabelCapability.class, ref.getType(),
            ref.getValue());
      ManagedObjectReference[] refs = new ManagedObjectReference[datastores.length];
      for (int i = 0; i < refs.length; i++) {
         refs[i] = ds(datastores[i]);
      }
      // call blocks until the association is done, so callers can query straight after attach
      // returns.
      SpsFixture.<Void>call(f -> cap.associateDatastore(refs, f));
      return cap;
   }

   /**
    * Wraps an id into a Datastore reference, the form every query above compares against.
    */
   private static ManagedObjectReference ds(String value) {
      return SpsFixture.ref("Datastore", value);
   }
}
