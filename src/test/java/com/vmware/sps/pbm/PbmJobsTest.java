/*
 * Tests the PBM providers that the program serves, mostly through stubs obtained from a PBMClient,
 * plus two tests that build MatchingUtil and ProfileProviderImpl directly. start builds the
 * gold-async profile through the local service's upgrade path, and the placement and compliance
 * tests use its id. stop shuts the client down. The local call helper turns each asynchronous stub
 * method into a blocking call, and the capability and rules helpers build the constraint objects
 * the profiles and requirements are made from.
 */
package com.vmware.sps.pbm;

import static com.vmware.sps.SpsFixture.VC_GUID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.profile.ProfileService;
import com.vmware.sps.InventoryService;
import com.vmware.sps.SpsFixture;
import com.vmware.sps.pbm.impl.PBMClient;
import com.vmware.sps.pbm.impl.PBMMetadataFactoryImpl;
import com.vmware.sps.pbm.impl.ProfileProviderImpl;
import com.vmware.sps.pbm.util.MatchingUtil;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.association.provider.AssociationProvider;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.provider.ComplianceProvider;
import com.vmware.vim.binding.pbm.placement.CapabilityConstraintsRequirement;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.placement.PlacementHubFinder;
import com.vmware.vim.binding.pbm.placement.PlacementSolution;
import com.vmware.vim.binding.pbm.placement.PlacementSubject;
import com.vmware.vim.binding.pbm.placement.Requirement;
import com.vmware.vim.binding.pbm.placement.SubjectRequirement;
import com.vmware.vim.binding.pbm.profile.AssociateOp;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.ChangeAssociationOp;
import com.vmware.vim.binding.pbm.profile.DefaultCapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProvider;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The four providers the program serves on the PBM port, reached through its own PBMClient, the
 * capability metadata it registers and the upgrade at start.
 */
public class PbmJobsTest {

   /**
    * The namespace of every capability id built by capability(), and the namespace the metadata
    * test expects among the registered capability metadata.
    */
   private static final String NAMESPACE = "com.example.array";
   /**
    * The unique id of a provider profile that the tests expect to be named vsanDatastore
    * capabilities and to be associated with datastore-14 only.
    */
   private static final String RESOURCE_PROFILE = "c6a1e0f2-4b7d-4e59-a3c8-1f2e3d4c5b6a";
   /**
    * The resource type passed to every fetch and to the profile created in start.
    */
   private static final ResourceType STORAGE = new ResourceType("STORAGE");

   /**
    * Opened in start and closed in stop; every getStub call goes through it.
    */
   private static PBMClient _pbm;
   /**
    * Set once in start and read by the placement and compliance tests.
    */
   private static ProfileId _goldAsync;

   /** Also makes a requirement profile tier Gold, replication async, as the upgrade does. */
   @BeforeClass
   public static void start() throws Exception {
      // The returned fixture is not kept; the PBM tests reach the program only through their own
      // client.
      SpsFixture.get();
      _pbm = new PBMClient();
      // A single rule set holding the tier and replication capabilities, the same shape that
      // rules() builds.
      SubProfileCapabilityConstraints.SubProfile rules =
            new SubProfileCapabilityConstraints.SubProfile("Rule-Set 1", new CapabilityInstance[] {
                  capability("tier", "Gold"), capability("replication", "async")}, false);
      // The cast is needed because createProfileForUpgrade is called on ProfileService, not on the
      // type getProfileManager returns; the profile is named gold-async with an empty description.
      _goldAsync = ((ProfileService) PbmLocalService.getInstance().getProfileManager())
            .createProfileForUpgrade(new CapabilityBasedProfileCreateSpec("gold-async", "",
                  STORAGE, new SubProfileCapabilityConstraints(
                        new SubProfileCapabilityConstraints.SubProfile[] {rules})));
   }

   @AfterClass
   public static void stop() {
      _pbm.shutdown();
   }

   @Test
   public void profileProviderGivesTheStorageProviderProfiles() throws Exception {
      ProfileProvider provider =
            _pbm.getStub(ProfileProvider.class, "ProfileProvider", "SPBM ProfileProvider");
      // Gives only ids; the contents come from a second call with those ids.
      ProfileId[] ids = call(f -> provider.fetchProfile(STORAGE, null, f));
      // Ids are turned into strings so the check compares unique id values, not ProfileId objects.
      assertTrue(uniqueIds(ids).contains(RESOURCE_PROFILE));
      Profile[] profiles = call(f -> provider.fetchContent(ids, f));
      // One profile is expected per id, in the same order, which is what lets the index from
      // uniqueIds pick the matching profile below.
      assertEquals(ids.length, profiles.length);
      assertEquals("vsanDatastore capabilities", profiles[uniqueIds(ids).indexOf(RESOURCE_PROFILE)]
            .getName());
   }

   /** A provider profile without rules does not stop the match with a later one that has them. */
   @Test
   public void matchingGoesOnPastAProviderProfileWithoutRules() throws Exception {
      // The same constraints object serves as both the requirement and the offering, so the second
      // profile matches exactly.
      SubProfileCapabilityConstraints gold = rules(capability("tier", "Gold"));
      CapabilityBasedProfile offering = new CapabilityBasedProfile();
      offering.setConstraints(gold);
      // The first offering is an empty profile with no constraints set; the match must still
      // succeed through the second one.
      assertTrue(MatchingUtil.matchingConstraintsWithProfile(new CapabilityBasedProfile[] {
            new CapabilityBasedProfile(), offering}, gold, new CompatibilityResult(),
            new PBMMetadataFactoryImpl(), null));
   }

   /** A removed provider that had default profiles only loses them too. */
   @Test
   public void removedProviderLosesItsDefaultProfiles() throws Exception {
      DefaultCapabilityBasedProfile byDefault = new DefaultCapabilityBasedProfile();
      byDefault.setProfileId(new ProfileId("default-only"));
      ProfileProviderImpl provider = new ProfileProviderImpl();
      // The proxy inventory reports no capability profiles and one default profile; any other
      // method returns null.
      provider.setInventoryService((InventoryService) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {InventoryService.class}, (p, m, a) ->
                  m.getName().equals("queryCapabilityProfile") ? new CapabilityBasedProfile[0]
                  : m.getName().equals("queryDefaultCapabilityProfile")
                        ? new DefaultCapabilityBasedProfile[] {byDefault} : null));
      provider.addProvider("provider-1", "2.0", false);
      // The provider is removed straight after being added, so only its default profile could be
      // left behind.
      provider.removeProvider("provider-1");
      // No ids at all means the default profile went away along with the provider.
      assertEquals(0, PbmJobsTest.<ProfileId[]>call(
            f -> provider.fetchProfile(STORAGE, null, f)).length);
   }

   @Test
   public void placementFindsTheDatastoresMatchingAProfile() throws Exception {
      PlacementHubFinder finder = _pbm.getStub(PlacementHubFinder.class, "PlacementHubFinder",
            "SPBM PlacementFinderHub");
      PlacementHub[] hubs = new PlacementHub[4];
      for (int i = 0; i < hubs.length; i++) {
         // i from 0 to 3 gives datastore-11 to datastore-14; for example i = 3 gives "datastore-1"
         // + 4 = "datastore-14".
         hubs[i] = new PlacementHub("Datastore", "datastore-1" + (i + 1));
      }
      List<String> matching = new ArrayList<String>();
      for (CompatibilityResult result : PbmJobsTest.<CompatibilityResult[]>call(
            f -> finder.findMatchingHub(hubs, _goldAsync, f))) {
         // A hub counts as matching when its error array is null or empty.
         if (result.getError() == null || result.getError().length == 0) {
            matching.add(result.getHub().getHubId());
         }
      }
      // Of the four hubs only datastore-14 is expected to meet the gold-async rules.
      assertEquals(List.of("datastore-14"), matching);
   }

   @Test
   public void complianceProviderChecksAssociatedVms() throws Exception {
      ServerObjectRef[] vms = {new ServerObjectRef("virtualMachine", "vm-31", VC_GUID),
            new ServerObjectRef("virtualMachine", "vm-32", VC_GUID)};
      // One AssociateOp per VM, each pointing at the gold-async profile.
      ChangeAssociationOp[] ops = new ChangeAssociationOp[vms.length];
      for (int i = 0; i < vms.length; i++) {
         AssociateOp op = new AssociateOp();
         op.setEntity(vms[i]);
         op.setProfile(_goldAsync);
         ops[i] = op;
      }
      // The call blocks until the associations are done, so the compliance check below sees them.
      call(f -> _pbm.getStub(ProfileManager.class, "PbmProfileManager", "ProfileManager")
            .reconfigVmAssociations(ops, f));
      ComplianceProvider provider = _pbm.getStub(ComplianceProvider.class, "ComplianceProvider",
            "SPBM ComplianceProvider");
      Map<String, String> status = new HashMap<String, String>();
      for (ComplianceResult result : PbmJobsTest.<ComplianceResult[]>call(
            f -> provider.checkCompliance(vms, null, f))) {
         // Results are keyed by the object's key so each VM's status can be checked by id.
         status.put(result.getObject().getKey(), result.getComplianceStatus());
      }
      // Both VMs carry the same profile yet get different statuses, so the result depends on each
      // VM and not only on the profile.
      assertEquals("nonCompliant", status.get("vm-31"));
      assertEquals("compliant", status.get("vm-32"));
   }

   @Test
   public void associationProviderLinksProviderProfilesAndDatastores() throws Exception {
      AssociationProvider provider = _pbm.getStub(AssociationProvider.class,
            "AssociationProvider", "SPBM AssociationProvider");
      // The lookup runs from the provider profile to its datastores, then from the datastore found
      // back to its profiles.
      ServerObjectRef[] datastores = call(
            f -> provider.queryAssociatedEntity(new ProfileId(RESOURCE_PROFILE), "datastore", f));
      assertEquals(1, datastores.length);
      assertEquals("datastore-14", datastores[0].getKey());
      ProfileId[] ids = call(f -> provider.queryAssociatedProfile(datastores[0], f));
      // The datastore must map back to this one profile and to no other.
      assertEquals(List.of(RESOURCE_PROFILE), uniqueIds(ids));
   }

   @Test
   public void capabilityMetadataOfTheStorageProviderIsRegistered() throws Exception {
      List<String> namespaces = new ArrayList<String>();
      ProfileManager manager =
            _pbm.getStub(ProfileManager.class, "PbmProfileManager", "ProfileManager");
      // Metadata comes grouped per category; the namespaces of all categories are gathered into
      // one list.
      for (CapabilityObjectMetadataPerCategory category : PbmJobsTest.
            <CapabilityObjectMetadataPerCategory[]>call(
                  f -> manager.fetchCapabilityMetadata(STORAGE, null, f))) {
         for (CapabilityMetadata metadata : category.getCapabilityMetadata()) {
            namespaces.add(metadata.getId().getNamespace());
         }
      }
      assertTrue(namespaces.contains(NAMESPACE));
   }

   /** Started with pbm.upgradeRequired=true and sps.upgradeEnabled=true. */
   @Test
   public void upgradeRanAtStart() throws Exception {
      // The flag must have been cleared by the upgrade that ran during start.
      assertFalse(PbmLocalService.getInstance().isUpgradeRequired());
   }

   /**
    * One capability with one constraint holding one property whose id matches the capability id;
    * for example capability("tier", "Gold") gives id (NAMESPACE, "tier") with the property tier =
    * Gold.
    */
   private static CapabilityInstance capability(String id, String value) {
      return new CapabilityInstance(new CapabilityMetadata.UniqueId(NAMESPACE, id),
            new ConstraintInstance[] {new ConstraintInstance(new PropertyInstance[] {
                  new PropertyInstance(id, value)})});
   }

   /**
    * Keeps the order of the input, so an index in the result is also an index into the matching
    * profile array.
    */
   private static List<String> uniqueIds(ProfileId[] ids) {
      List<String> values = new ArrayList<String>();
      for (ProfileId id : ids) {
         values.add(id.getUniqueId());
      }
      return values;
   }

   /**
    * The BlockingFuture is handed to the stub method and get waits until that method gives it a
    * result or a fault.
    */
   private static <T> T call(Consumer<Future<T>> call) throws Exception {
      BlockingFuture<T> result = new BlockingFuture<T>();
      call.accept(result);
      return result.get();
   }

   /** A first requirement that tags and labels cannot meet leaves the next one to placement. */
   @Test
   public void placementKeepsTheRequirementsAfterTheFirst() throws Exception {
      PlacementHubFinder finder = _pbm.getStub(PlacementHubFinder.class, "PlacementHubFinder",
            "SPBM PlacementFinderHub");
      PlacementSubject vm = new PlacementSubject();
      vm.setSubjectType("VirtualMachine");
      vm.setSubjectId("vm-33");
      // The first requirement asks for Platinum, which neither hub is expected to offer; the
      // second repeats the gold-async rules.
      Requirement[] requirements = {new CapabilityConstraintsRequirement("CapabilityConstraints",
            true, rules(capability("tier", "Platinum"))), new CapabilityConstraintsRequirement(
            "CapabilityConstraints", true, rules(capability("tier", "Gold"),
            capability("replication", "async")))};
      PlacementHub[] hubs = {new PlacementHub("Datastore", "datastore-11"),
            new PlacementHub("Datastore", "datastore-14")};
      // Both requirements travel in one SubjectRequirement for vm-33.
      PlacementSolution[] solutions = call(f -> finder.findHubs(hubs,
            new SubjectRequirement[] {new SubjectRequirement(vm, requirements)}, f));
      // The VM lands on datastore-14, which is only possible if the second requirement was still
      // applied after the first one failed.
      assertEquals("datastore-14", solutions[0].getSubjectAssignment()[0].getHub().getHubId());
   }

   /**
    * Wraps the capabilities in a single rule set named Rule-Set 1.
    */
   private static SubProfileCapabilityConstraints rules(CapabilityInstance... capabilities) {
      return new SubProfileCapabilityConstraints(new SubProfileCapabilityConstraints.SubProfile[] {
            new SubProfileCapabilityConstraints.SubProfile("Rule-Set 1", capabilities, false)});
   }
}
