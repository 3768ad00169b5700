/*
 * Static helpers for storage policy handling: they parse stored system-label records, resolve the
 * provider namespace behind a legacy label, filter and validate sub-profiles of capability
 * constraints, combine placement hub selections, and match tag capabilities against hub tags.
 * Profiles and capability metadata come from the ProfileManager of a PBMService, and inventory
 * lookups go through InventoryService. Legacy namespace lookup runs as a chain:
 * getDatastoreCapNamespace finds the object's system label, the private overload turns it into
 * StorageCapabilityInfo, and the public overload resolves the adapter-server object and its first
 * provider. No state is shared between calls apart from the logger and string constants.
 */
package com.vmware.sps.pbm.util;

import com.ctc.wstx.stax.WstxOutputFactory;
import com.vmware.sps.InventoryService;
import com.vmware.sps.datastore.StorageCapabilityInfo;
import com.vmware.sps.datastore.SystemLabelCapabilityImpl;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.pbm.PBMService;
import com.vmware.sps.pbm.TagInformation;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.binding.impl.sps.profile.VirtualMachineDiskImpl;
import com.vmware.vim.binding.impl.vim.KeyValueImpl;
import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.impl.vmodl.LocalizableMessageImpl;
import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata.UniqueId;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.capability.PropertyMetadata;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema.VendorNamespaceInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema.VendorResourceTypeInfo;
import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.fault.PropertyMismatchFault;
import com.vmware.vim.binding.pbm.placement.CapabilityConstraintsRequirement;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfile;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfileWithCandidates;
import com.vmware.vim.binding.pbm.version.version1;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.soap.Marshaller;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.xml.stream.XMLOutputFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PBMUtil {

   /**
    * Shared logger for every static helper below.
    */
   private static Log _logger = LogFactory.getLog(PBMUtil.class);

   /**
    * Markers for parsing system-label records shaped like "LABEL=<label> DESCRIPTION=<text>
    * QSID=<id>". The leading spaces in the last two markers keep the separating space out of the
    * parsed label and description.
    */
   private static final String LABEL_STR = "LABEL=";
   private static final String DESCRIPTION_STR = " DESCRIPTION=";
   private static final String QSID_STR = " QSID=";
   /**
    * Object type names are compared case-insensitively in getLegacySystemLabel; VM_TYPE is also
    * used as the moRef type for disks.
    */
   private static final String VM_TYPE           = "VirtualMachine";
   private static final String VMDISK_TYPE       = "VirtualMachineDisk";

   /**
    * Prefix for localizable message argument keys, giving KEY_0, KEY_1 and so on in argument
    * order.
    */
   private static final String  MESSAGE_KEY_PREFIX           = "KEY_";

   /**
    * Get all SystemLabel for specified Vasa provider.
    *
    * @param invSvc Inventory service to query
    * @param namespace Namespace of the Vasa provider
    * @param clientAppId Id for Vasa provider that should store in QS.
    * @return Map of SystemLabel(LABEL, DESCRIPTION) for specified provider. null if no SystemLabel defined for specified provider.
    */
   public static Map<String, String> getAllSystemLabels(InventoryService invSvc,
                                                        String namespace,
                                                        String clientAppId) throws QsQueryException {

      // Each returned string is one raw label record in the marker format described on the
      // constants.
      String[] systemLabels = invSvc.getVasaSystemCapabilityWithProvider(namespace, clientAppId);

      // Returns null rather than an empty map when there are no records, so callers must check for
      // null.
      if(systemLabels == null || systemLabels.length == 0) {
         _logger.info("No system capability found for provider: " + clientAppId);
         return null;
      }

      Map<String, String> systemLabelMap = new HashMap<String, String>();

      // Only the first occurrence of each marker is used. For "LABEL=gold DESCRIPTION=fast disks
      // QSID=7", the label is "gold" and the description is "fast disks". A repeated label
      // overwrites the earlier description.
      for (String capability : systemLabels) {
         int labelIndex = capability.indexOf(LABEL_STR);
         int descriptionIndex = capability.indexOf(DESCRIPTION_STR);
         int qsStart = capability.indexOf(QSID_STR);
         // The markers must appear in the order LABEL, DESCRIPTION, QSID. Otherwise the record is
         // logged and skipped, and the other records still go into the map.
         if ((labelIndex >= 0) && (descriptionIndex >= labelIndex) && (qsStart >= descriptionIndex)) {
            String label = capability.substring(labelIndex + LABEL_STR.length(), descriptionIndex);
            String description = capability.substring(descriptionIndex + DESCRIPTION_STR.length(), qsStart);
            systemLabelMap.put(label, description);
         } else {
            _logger.error("invalid System Capability data from xDB: " + capability);
         }
      }

      return systemLabelMap;
   }

   /**
    * Builds a property with the fixed id "SystemLabel". That literal is also the capability id
    * validateCapabilityConstraints treats as legacy.
    */
   public static PropertyInstance createPropertyInstance(String systemLabel) {
      return createPropertyInstance("SystemLabel",systemLabel);
   }

   public static PropertyInstance createPropertyInstance(String id, String value) {
      return new PropertyInstance(id, value);
   }

   /**
    * Get the provider namespace for certain legacy system capability
    *
    * @param invSvc
    * @param adapterServer
    * @param capInfo
    * @return the namespace of the first VASA provider of the capability, or null
    */
   public static String getNameSpaceForLegacyCap(InventoryService invSvc, AdapterServer adapterServer,
         StorageCapabilityInfo capInfo) {
      assert(capInfo != null);
      try {
         // The capability's managed object id is resolved through the adapter server. It must be a
         // SystemLabelCapabilityImpl, or an InvalidArgument is thrown; that exception is not
         // caught by the QsQueryException handler, so it reaches the caller.
         String invMoId = capInfo.getMoId();
         ManagedObject mo = adapterServer.lookupManagedObject(invMoId);
         if (mo == null) {
            _logger.error("Can not find capability object: " + invMoId);
            throw new InvalidArgument(capInfo.getLabel());
         }
         if (!(mo instanceof SystemLabelCapabilityImpl)) {
            _logger.error("Can not find server object for system label : " + invMoId);
            throw new InvalidArgument(capInfo.getLabel());
         }
         SystemLabelCapabilityImpl systemLabelCap = (SystemLabelCapabilityImpl) mo;
         if (_logger.isDebugEnabled()) {
            _logger.debug("Legacy system label: " + systemLabelCap);
         }
         // Only the first listed provider is consulted, and the last entry of its namespace array
         // is returned. An empty provider list, or a first provider with no namespaces, falls
         // through to null.
         for (String provider : systemLabelCap.getVasaProvider()) {
            String[] namespaces = invSvc.getVasaProviderNamespace(provider);
            if (namespaces != null && namespaces.length != 0) {
               return namespaces[namespaces.length - 1];
            }
            // only the first provider is considered
            break;
         }
      } catch (QsQueryException qsEx) {
         // No namespace here
         _logger.error("Fail to get namespace for legacy system capability: " + capInfo.getLabel(), qsEx);
      }
      return null;
   }

   /**
    * Resolves a system label string to its capability record and delegates to the public overload.
    * A null or unknown label throws InvalidArgument, which passes through the QsQueryException
    * handler.
    */
   private static String getNameSpaceForLegacyCap(InventoryService invSvc, AdapterServer adapterServer,
         String systemLabel) {
      try {
         if (systemLabel == null) {
            _logger.error("Invalid system label " + systemLabel);
            throw new InvalidArgument("Invalid system label " + systemLabel);
         }
         StorageCapabilityInfo capInfo = invSvc.querySystemCapability(systemLabel);
         if (capInfo == null) {
            _logger.error("System label \"" + systemLabel + "\" does not exist.");
            throw new InvalidArgument(systemLabel);
         }
         return getNameSpaceForLegacyCap(invSvc, adapterServer, capInfo);
      } catch (QsQueryException qsEx) {
         // No namespace here
         _logger.error("Fail to get namespace for legacy system capability: " + systemLabel, qsEx);
      }
      return null;

   }

   /**
    * Get matched constraints given the originalConstraints and namespaces needed
    *
    * @param originalConstraints
    * @param namespaces
    * @return
    */
   public static CapabilityConstraints getMatchedCapabilityConstraints(
         CapabilityConstraints originalConstraints, String[] namespaces) {
      // A null result, or a non-sub-profile constraints type, gives an empty
      // SubProfileCapabilityConstraints.
      SubProfile[] originalSubProfile = extractSubProfiles(originalConstraints);
      HashSet<SubProfile> newSubProfileSet = new HashSet<SubProfile>();
      if (originalSubProfile != null && originalSubProfile.length > 0) {
         for (SubProfile sp : originalSubProfile) {
            // Sub-profiles with no capability array are dropped from the result.
            CapabilityInstance[] capInstances = sp.getCapability();
            if (capInstances == null) {
               continue;
            }
            HashSet<CapabilityInstance> tempSet = new HashSet<CapabilityInstance>();
            // An instance is kept when its namespace equals any entry of namespaces. A sub-profile
            // with no kept instances is dropped entirely.
            for (CapabilityInstance instance : capInstances) {
               UniqueId capOid = instance.getId();
               String instanceNS = capOid.getNamespace();
               for (String ns : namespaces) {
                  if (instanceNS.equals(ns)) {
                     tempSet.add(instance);
                     break;
                  }
               }
            }
            if (tempSet.size() != 0) {
               // Replaces the capability array on the original SubProfile object, so the caller's
               // originalConstraints change too. Instance order follows HashSet iteration, not the
               // input order.
               sp.setCapability(tempSet.toArray(new CapabilityInstance[tempSet.size()]));
               newSubProfileSet.add(sp);
            }
         }
      }
      // Sub-profiles are gathered through a HashSet, so their order in the result is not tied to
      // the input order.
      return new SubProfileCapabilityConstraints(newSubProfileSet
            .toArray(new SubProfile[newSubProfileSet.size()]));
   }

   /**
    * Marshals a VMODL object to an XML string using the version1 VMODL version and a Woodstox
    * stream writer. Any failure is logged and yields null.
    */
   public static String serializeObject(Object object) {
      assert(object != null);
      try {
         XMLOutputFactory factory = new WstxOutputFactory();
         VmodlVersion version = VmodlVersionMap.Factory.getVmodlVersionMap().getVersion(version1.class);

         Marshaller marshaller = VmodlContext.getContext().createMarshaller(version);
         StringWriter result = new StringWriter();
         // A null tag is passed to the marshaller instead of an element name.
         marshaller.marshal(null /* tag */, object, factory.createXMLStreamWriter(result));
         return result.toString();
      } catch (Exception ex) {
         _logger.error("Failed to serialize object: ", ex);
         return null;
      }
   }

   /**
    * Given profileId, get profile from ProfileService and return as
    * CapabilityBasedProfile
    *
    * @param pbmService
    * @param profileId
    * @return
    */
   public static CapabilityBasedProfile getProfile(PBMService pbmService, ProfileId profileId) {
      // retrieveContent is asynchronous, and get() blocks until the profile array arrives. Only
      // the first returned profile is used.
      ProfileManager psi = pbmService.getProfileManager();
      Future<Profile[]> futureAsync = new ClientFutureImpl<Profile[]>();
      Profile[] profiles = null;
      psi.retrieveContent(new ProfileId[] { profileId }, futureAsync);
      try {
         profiles = futureAsync.get();
         if (profiles == null || profiles.length == 0) {
            _logger.error("Invalid profileId: " + profileId);
            throw new InvalidArgument("profileId");
         }
      } catch (InterruptedException ex) {
         _logger.error("Fail to fetch profile with id: " + profileId, ex);
         throw new InvalidArgument("profileId");
      } catch (ExecutionException ex) {
         _logger.error("Fail to fetch profile with id: " + profileId, ex);
         throw new InvalidArgument("profileId");
      }

      Profile profile = profiles[0];
      // Profiles of any type other than CapabilityBasedProfile are rejected with
      // InvalidArgument("profile").
      if (!(profile instanceof CapabilityBasedProfile)) {
         _logger.error("Invalid profile type: " + profile);
         throw new InvalidArgument("profile");
      }
      return (CapabilityBasedProfile) profile;
   }

   /**
    * Get a Datastore capability namespace based on a managed object
    *
    * @param serverObjRef
    *           VirtualMachine or VirtualMachineDisk object
    * @param invSvc
    * @param adapterServer
    * @return
    */
   public static String getDatastoreCapNamespace(ServerObjectRef serverObjRef, InventoryService invSvc, AdapterServer adapterServer) {
      // A null system label from getLegacySystemLabel makes the private overload throw
      // InvalidArgument.
      return getNameSpaceForLegacyCap(
            invSvc,
            adapterServer,
            getLegacySystemLabel(serverObjRef, invSvc));
   }

   public static String getLegacySystemLabel(ServerObjectRef serverObj, InventoryService invSvc) {
      String serverObjType = serverObj.getObjectType();
      String serverObjKey = serverObj.getKey();
      String systemLabel = null;
      ManagedObjectReference moRef;
      // A VirtualMachine key is used directly as the moRef value, tagged with the configured VC
      // GUID.
      if (serverObjType.equalsIgnoreCase(VM_TYPE)) {
         moRef = new ManagedObjectReference();
         moRef.setType(VM_TYPE);
         moRef.setValue(serverObjKey);
         moRef.setServerGuid(SpsConfiguration.getVcGuid());
         systemLabel = invSvc.getSystemLabelCapabilityForVM(moRef);
      } else if (serverObjType.equalsIgnoreCase(VMDISK_TYPE)) {
         // Disk keys must be "VM-KEY:DISK-KEY". For "vm-12:2000", the VM moRef gets "vm-12" and
         // the disk key is 2000. "a:b:c" gives three tokens and "a:" gives one, so both throw
         // InvalidArgument.
         String[] tokens = serverObj.getKey().split(":");
         if (tokens == null || tokens.length != 2) {
            throw new InvalidArgument(
                  "The key for VirtualMachineDisk doesn't follow format: "
                  + "VM-KEY:VMDISK-KEY");
         }
         moRef = new ManagedObjectReference();
         moRef.setType(VM_TYPE);
         moRef.setValue(tokens[0]);
         moRef.setServerGuid(SpsConfiguration.getVcGuid());
         VirtualMachineDiskImpl vmd = new VirtualMachineDiskImpl();
         vmd.setVm(moRef);
         // A non-numeric disk part makes Integer.parseInt throw NumberFormatException.
         vmd.setDiskKey(Integer.parseInt(tokens[1]));
         systemLabel = invSvc.getSystemLabelCapabilityForVMDisk(vmd);
      } else {
         _logger.error("Unsupported type " + serverObjType
               + " for getting corresponding datastore capability namespace");
         throw new InvalidArgument("Unsupported type " + serverObjType +
               "  for getting corresponding datastore capability namespace");
      }
      return systemLabel;
   }
   /**
    * Get the profile information from Profile ID
    * @param profileId
    * @param pbmService
    * @return CapabilityBasedProfile
    * @throws InvalidArgument
    */
   public static CapabilityBasedProfile fetchCapabilityBasedProfile(
         ProfileId profileId, PBMService pbmService) {
      Profile[] profiles;
      if (_logger.isDebugEnabled()) {
         _logger.debug("Fetching profile for profileId: " + profileId);
      }
      try {
         // Same fetch and validation as getProfile with the parameters reversed, but the
         // ProfileManager lookup and the future are inside the try block.
         ProfileManager psi = pbmService.getProfileManager();
         Future<Profile[]> futureAsync = new ClientFutureImpl<Profile[]>();
         psi.retrieveContent(new ProfileId[] { profileId }, futureAsync);
         profiles = futureAsync.get();

         if (profiles == null || profiles.length == 0) {
            _logger.error("Invalid profileId: " + profileId);
            throw new InvalidArgument("profileId");
         }
         Profile profile = profiles[0];
         if (!(profile instanceof CapabilityBasedProfile)) {
            _logger.error("Invalid profile type: " + profile);
            throw new InvalidArgument("profile");
         }
         return (CapabilityBasedProfile) profile;
      } catch (InterruptedException ex) {
         _logger.error("Fail to fetch profile with id: " + profileId, ex);
         throw new InvalidArgument("profileId");
      } catch(ExecutionException ex) {
         _logger.error("Fail to fetch profile with id: " + profileId, ex);
         throw new InvalidArgument("profileId");
      }
   }

   /**
    * Extract the SubProfiles of a CapabilityBasedProfile
    *
    * @param profile
    * @return
    */
   public static SubProfile[] extractSubProfiles(CapabilityBasedProfile profile) {
      return extractSubProfiles(profile.getConstraints());
   }

   /**
    * Extract the SubProfiles of a CapabilityConstraintsRequirement
    *
    * @param requirement
    * @return
    */
   public static SubProfile[] extractSubProfiles(CapabilityConstraintsRequirement requirement) {
      return extractSubProfiles(requirement.getConstraints());
   }

   /**
    * Extract the SubProfiles from a CapabilityConstraints
    *
    * @param constraints
    * @return
    */
   public static SubProfile[] extractSubProfiles(CapabilityConstraints constraints) {
      // Null constraints give null. A constraints object of any other type than
      // SubProfileCapabilityConstraints is logged and also gives null, so callers cannot tell the
      // two apart.
      if (constraints != null) {
         if (!(constraints instanceof SubProfileCapabilityConstraints)) {
            _logger.error("Invalid constraints type");
            return null;
         } else {
            return ((SubProfileCapabilityConstraints) constraints).getSubProfiles();
         }
      }
      return null;
   }

   /**
    * Combine a HashMap of hubs with an array of hubs, either joining them or
    * keeping only the hubs with the same hubID in both, depending on union.
    *
    * @param union
    * @param hubSet1
    * @param hubs2
    * @return
    */
   public static HashMap<String, PlacementHub> combineSelection(boolean union,
         HashMap<String, PlacementHub> hubSet1, PlacementHub[] hubs2) {
      // Hubs from the array are keyed by hub id, so a repeated id keeps the last hub in the array.
      HashMap<String, PlacementHub> hubSet2 = new HashMap<String, PlacementHub>();
      for (PlacementHub hub2 : hubs2) {
         hubSet2.put(hub2.getHubId(), hub2);
      }
      return combineSelection(union, hubSet1, hubSet2);
   }

   public static HashMap<String, PlacementHub> combineSelection(boolean union,
         HashMap<String, PlacementHub> hubSet1, HashMap<String, PlacementHub> hubSet2) {
      // A null first set means no earlier selection, and the second map itself is returned rather
      // than a copy.
      if (hubSet1 == null) {
         return hubSet2;
      }
      assert(hubSet2 != null);
      // With keys {A,B} in hubSet1 and {B,C} in hubSet2, union gives {A,B,C} and intersection
      // gives {B}. In the intersection the hub object is taken from hubSet1.
      HashMap<String, PlacementHub> finalCandidates = null;
      // true takes the union and false takes the intersection. On a key collision in the union,
      // the hub from hubSet2 wins.
      if (union) { // if union = true; join hubSet1 and hubSet2;
                   // otherwise keep hubs exist in both hubSet1 and
                   // hubSet2
         finalCandidates = (HashMap<String, PlacementHub>) hubSet1.clone();
         for (Map.Entry<String, PlacementHub> entry : hubSet2.entrySet()) {
            finalCandidates.put(entry.getKey(), entry.getValue());
         }
      } else {
         finalCandidates = new HashMap<String, PlacementHub>();
         for (Map.Entry<String, PlacementHub> entry : hubSet1.entrySet()) {
            if (hubSet2.containsKey(entry.getKey())) {
               finalCandidates.put(entry.getKey(), entry.getValue());
            }
         }
      }
      return finalCandidates;
   }

   /**
    * Create a new subProfile from given sp and candidateHubs
    *
    * @param candidateHubs
    * @param sp
    * @return
    */
   public static SubProfileWithCandidates addCandidatesToSubProfile(
         HashMap<String, PlacementHub> candidateHubs, SubProfile sp) {
      SubProfileWithCandidates spWithCandidates = new SubProfileWithCandidates();
      spWithCandidates.setName(sp.getName());
      // The capability array is passed by reference, not copied.
      spWithCandidates.setCapability(sp.getCapability());
      spWithCandidates.setForceProvision(sp.isForceProvision());
      // Add candidate list
      if (candidateHubs.size() > 0) {
         List<PlacementHub> candidates = new ArrayList<PlacementHub>();
         for (Map.Entry<String, PlacementHub> entry : candidateHubs.entrySet()) {
            candidates.add(entry.getValue());
         }
         spWithCandidates.setCandidateHubs(candidates.toArray(new PlacementHub[0]));
      }
      return spWithCandidates;
   }

   /**
    * Determine whether the tag instance matched the tags attached to the hub
    * @param ci
    * @param tags
    * @param result
    * @return
    */
   public static boolean matchingTag(CapabilityInstance ci, TagInformation[] tags, CompatibilityResult result) {
      UniqueId id = ci.getId();
      // The capability id (not its namespace) is treated as the tag category name.
      String categoryName = id.getId();
      ConstraintInstance[] constraintInsts = ci.getConstraint();
      PropertyInstance propInst;
      // Tag capabilities must carry exactly one constraint with exactly one property; any other
      // shape fails the match without recording a fault.
      if (constraintInsts == null || constraintInsts.length != 1) {
         _logger.error("Expected only one constraint for Capability Instance " + ci);
         return false;
      } else {
         PropertyInstance[] propInsts = constraintInsts[0].getPropertyInstance();
         if (propInsts == null || propInsts.length != 1) {
            _logger.error("Expected only one constraint for Capability Instance " + ci);
            return false;
         } else {
            propInst = propInsts[0];
         }
      }
      // The property value is cast to DiscreteSet. A null set fails without recording a fault, and
      // a null values array is treated as empty.
      DiscreteSet ds = (DiscreteSet) propInst.getValue();
      if (ds == null) {
         return false;
      }
      Object[] expectedTags = ds.getValues() == null ? new Object[0] : ds.getValues();
      // Matches when any hub tag in the same category has a name equal to any expected value. For
      // category "Tier" with values {"gold","silver"}, a hub tag Tier/silver matches.
      for (TagInformation tag : tags) {
         if (categoryName.equals(tag.getCategoryName())) {
            String tagValueOnHub = tag.getTagName();
            for (Object expectedTag : expectedTags) {
               if (tagValueOnHub.equals(expectedTag)) {
                  return true;
               }
            }
         }
      }
      // The mismatch fault is recorded only when a result is supplied, so a null result allows a
      // plain boolean check.
      if (result != null) {
         addPropertyMismatchFault(result, propInst, ci, expectedTags);
      }
      return false;
   }

   private static void addPropertyMismatchFault(CompatibilityResult result,
         PropertyInstance propInst, CapabilityInstance ci, Object[] expectedTags) {
      String tags = "";
      for (Object tag : expectedTags) {
         tags += tag.toString();
         tags += ", ";
      }
      // This strips the trailing ", " after the last tag. For example, "a, b, " becomes "a, b". An
      // empty expectedTags array leaves "".
      tags = tags.substring(0, Math.max(tags.lastIndexOf(","), 0));
      PropertyMismatchFault fault = new PropertyMismatchFault();
      fault.setCapabilityInstanceId(ci.getId());
      fault.setRequirementPropertyInstance(propInst);
      fault.setHub(result.getHub());
      // The tag list becomes message argument KEY_0 and the namespace KEY_1, matching the
      // TagPropertyMismatchFault.locale key.
      String[] messageArgs = new String[] {tags, ci.getId().getNamespace()};
      fault.setMessage("Datastore does not satisfy compatibility "
            + " since it does not match one or more required tags ("
            + tags + ") " + "with namespace (" + ci.getId().getNamespace() +
            ") in VM profile.");
      populatePBMFaultMessage(fault, "TagPropertyMismatchFault.locale", messageArgs);
      CompatibilityResultUtil.appendCompatibilityFaults(result, new MethodFault[] { fault }, true);
   }

   public static void populatePBMFaultMessage(PBMFault fault, String key, String[] messageArgs) {
      // Arguments are keyed by position, so messageArgs {"x","y"} become KEY_0="x" and KEY_1="y".
      // Null messageArgs leave the message without arguments.
      LocalizableMessageImpl message = new LocalizableMessageImpl();
      message.setKey(key);
      if (messageArgs != null) {
         KeyAnyValueImpl[] args = new KeyAnyValueImpl[messageArgs.length];
         for (int j = 0; j < messageArgs.length; j++) {
            args[j] = new KeyAnyValueImpl();
            args[j].setKey(MESSAGE_KEY_PREFIX + j);
            args[j].setValue(messageArgs[j]);
         }
         message.setArg(args);
      }
      // Overwrites any existing fault message array with this single message.
      fault.setFaultMessage(new LocalizableMessage[] { message });
   }

   public static ExtendedElementDescription getPropertySummary(PBMService pbmService,
         UniqueId uid, PropertyInstance propInst) throws PBMFault {

      try {
         
      // Each fetch uses a BlockingFuture and get() waits for completion. Only the first resource
      // type is used for the vendor and metadata queries.
      ProfileManager psi = pbmService.getProfileManager();
      Future<ResourceType[]> resourceTypeFuture = new BlockingFuture<ResourceType[]>();
      psi.fetchResourceType(resourceTypeFuture);
      ResourceType rType = resourceTypeFuture.get()[0];

      Future<VendorResourceTypeInfo[]> vendorInfoFuture = new BlockingFuture<VendorResourceTypeInfo[]>();
      psi.fetchVendorInfo(rType, vendorInfoFuture);

      // Capability metadata for the resource type is fetched once per vendor namespace entry. Each
      // fetch passes a null second argument.
      for (VendorResourceTypeInfo vendorRTypeInfo : vendorInfoFuture.get()) {
         for (VendorNamespaceInfo vnInfo : vendorRTypeInfo.getVendorNamespaceInfo()) {
            Future<CapabilityObjectMetadataPerCategory[]> future = new BlockingFuture<CapabilityObjectMetadataPerCategory[]>();
            psi.fetchCapabilityMetadata(rType, null, future);
            for (CapabilityObjectMetadataPerCategory com : future.get()) {
               for (CapabilityMetadata capMds : com.getCapabilityMetadata()) {
                  // Capabilities are matched by id alone, without comparing namespaces, and then
                  // the property is matched by id. The first match's summary is returned.
                  if (capMds.getId().getId().equals(uid.getId())) {
                     for (PropertyMetadata propMds : capMds.getPropertyMetadata()) {
                        if (propInst.getId().equals(propMds.getId())) {
                           return propMds.getSummary();
                        }
                     }
                  }
               }
            }
         }
      }
      } catch (Exception e) {
         _logger.error("[getPropertySummary] exception occured", e);
         PBMFault fault = new PBMFault();
         fault.setMessage("Exception occured when capability metadata was fetched");
         throw fault;
      }
      // Null means no capability and property pair matched.
      return null;
   }

   public static KeyValue parseVirtualDiskKey(String diskId) throws InvalidArgument {
      // Splits at the first colon only. "vm-12:2000" gives key "vm-12" and value "2000", while
      // "a:b:c" gives key "a" and value "b:c". The value stays a string and no count check is
      // done.
      int separatorIndex = diskId.indexOf(":");
      if (separatorIndex == -1) {
         // invalid format
         throw new InvalidArgument();
      }
      KeyValue keyValue = new KeyValueImpl();
      String key = diskId.substring(0, separatorIndex);
      String diskKey = diskId.substring(separatorIndex + 1, diskId.length());
      keyValue.setKey(key);
      keyValue.setValue(diskKey);
      return keyValue;
   }

   public static List<SubProfile> validateCapabilityConstraints(
         CapabilityConstraints capabilityConstraints, InventoryService invSvc) {
      // Missing or empty sub-profiles throw InvalidArgument("profile"). The returned list may
      // still be empty if every sub-profile is skipped.
      SubProfile[] unfilteredSubProfiles = extractSubProfiles(capabilityConstraints);
      if (unfilteredSubProfiles == null || unfilteredSubProfiles.length == 0) {
         _logger.error("Capability based profile has no subprofiles.");
         throw new InvalidArgument("profile");
      }
      List<SubProfile> subProfileList = new ArrayList<SubProfile>();
      for (SubProfile sProfile : unfilteredSubProfiles) {
         CapabilityInstance[] capabilitiesArr = sProfile.getCapability();
         // The existing debug message has no space before "contains".
         if (capabilitiesArr == null || capabilitiesArr.length == 0) {
            // Sub profile with no capability instances is skipped.
            if (_logger.isDebugEnabled()) {
               _logger.debug("Subprofile " + sProfile.getName() + "contains no capabilities");
            }
            continue;
         }
         boolean legacyCapPresent = false;
         HashSet<String> nsListForNonLegacy = new HashSet<String>();
         // Tag-namespace capabilities are neither legacy nor non-legacy here, so they never cause
         // a sub-profile to be skipped.
         for (CapabilityInstance cInst : capabilitiesArr) {
            if (cInst.getId().getId().equals("SystemLabel")) {
               legacyCapPresent = true;
            } else if (!cInst.getId().getNamespace()
                  .equals("http://www.vmware.com/storage/tag")) {
               // the capability is a non-legacy one
               nsListForNonLegacy.add(cInst.getId().getNamespace());
            }
         }
         // SystemLabel mixed with any non-legacy namespace is rejected, while SystemLabel alone or
         // with tags is kept.
         if (legacyCapPresent) {
            if (nsListForNonLegacy.size() > 0) {
               if (_logger.isDebugEnabled()) {
                  _logger.debug("Skip subprofile " + sProfile.getName() + " as it contains "
                        + "both legacy and non legacy capabilities.");
               }
               continue;
            } else {
               // All capabilities pertain to legacy namespace. This is a valid
               // subprofile
               subProfileList.add(sProfile);
            }
         } else {
            // Non-legacy namespaces are kept only if one provider owns all of them. A sub-profile
            // with only tag capabilities has an empty set and is kept.
            if (nsListForNonLegacy.size() > 0
                  && (!belongsToSameVasaProvider(nsListForNonLegacy, invSvc))) {
               if (_logger.isDebugEnabled()) {
                  _logger.debug("Skip subprofile " + sProfile.getName() + " as no VP can satisfy"
                        + " all the capabilities.");
               }
               continue;
            } else {
               // All capabilities pertain to a single VASA provider. This is a
               // valid subprofile
               subProfileList.add(sProfile);
            }
         }
      }
      return subProfileList;
   }

   /**
    * Returns true when some single provider's namespaces contain every requested namespace. For
    * {A,B}, a provider with {A} fails and one with {A,B,C} passes. A query failure returns false,
    * so the sub-profile is skipped.
    */
   private static boolean belongsToSameVasaProvider(HashSet<String> nsListForNonLegacy,
         InventoryService invSvc) {
      try {
         String[] allVasaProvider = invSvc.getAllVasaProvider();
         for (String vasaProvider : allVasaProvider) {
            String[] nsForVasaProvider = invSvc.getVasaProviderNamespace(vasaProvider);
            HashSet<String> nsSet = new HashSet<String>(Arrays.asList(nsForVasaProvider));
            if (nsSet.containsAll(nsListForNonLegacy)) {
               return true;
            }
         }
         return false;
      } catch (QsQueryException qsEx) {
         _logger.error("Fail to find VASA providers: ", qsEx);
         return false;
      }
   }

   /**
    * Builds one result per hub in the same order, holding only the hub, for faults to be appended
    * later.
    */
   public static CompatibilityResult[] getCompatibilityResult(PlacementHub[] hubs) {
      List<CompatibilityResult> results = new ArrayList<CompatibilityResult>();
      for(PlacementHub hub: hubs) {
         CompatibilityResult result = new CompatibilityResult();
         result.setHub(hub);
         results.add(result);
      }
      return results.toArray(new CompatibilityResult[results.size()]);
   }
}
