/*
 * Evaluates storage policy compliance for virtual machines and virtual disks against the
 * capability-based profiles associated with them. Profile ids and contents are fetched through the
 * PBM service's profile manager using blocking futures, while container ids, vendor namespaces,
 * datastores, system labels and tags come from the inventory service. getProfileFilterResult
 * chains these lookups to split a profile's sub profiles into those the hosting storage
 * container's namespaces cover and the rest. checkSystemLabelCompliance and checkTagCompliance
 * each judge one capability instance and return a compliance status string, or null when the
 * capability is not theirs to judge. All three collaborators are set through setters and must be
 * set before any query method runs.
 */
package com.vmware.sps.pbm.compliance;

import com.vmware.sps.InventoryService;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.pbm.PBMService;
import com.vmware.sps.pbm.TagInformation;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.pbm.util.ProfileFilterResult;
import com.vmware.vim.binding.impl.sps.profile.VirtualMachineDiskImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.PolicyStatus;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no per-call state beyond the three injected collaborators, so one instance serves many
 * compliance checks; every query method dereferences those collaborators without null checks.
 */
public class ComplianceProcessor {
   // Logger for logging API errors/warning/debug
   private static Log _logger = LogFactory.getLog(ComplianceProcessor.class);
   /**
    * Status strings are the enum constants' toString values, so callers can compare the returned
    * strings against ComplianceResult.ComplianceStatus names directly.
    */
   private static final String COMPLIANT = ComplianceResult.ComplianceStatus.compliant.toString();
   private static final String NON_COMPLIANT = ComplianceResult.ComplianceStatus.nonCompliant.toString();

   /**
    * Source of the profile manager used by queryAssociatedProfile and queryContent, and the
    * service handed to PBMUtil.getProfile in validateProfile.
    */
   private PBMService _pbmService;
   /**
    * Stored by its setter but not read by any method in this class.
    */
   private AdapterServer _adapterServer;
   /**
    * Answers every inventory question here: container id and vendor namespaces for filtering, VM
    * home or disk datastore for tags, and system labels for the system label check.
    */
   private InventoryService _inventoryService;

   public void setInventoryService(InventoryService inventoryService) {
      _inventoryService = inventoryService;
   }

   public void setPbmService(PBMService pbmService) {
      _pbmService = pbmService;
   }

   public void setAdapterServer(AdapterServer adapterServer) {
      _adapterServer = adapterServer;
   }

   /**
    * Get the profile filter result object for the specified ServerObjectRef
    *
    * @param objectRef
    * @return the filter result, or null if no profile is associated
    */
   public ProfileFilterResult getProfileFilterResult(ServerObjectRef objectRef) {
      // Stays null unless a capability-based requirement profile is found, so null means either no
      // usable profile or a failed query.
      ProfileFilterResult profileFilterResult = null;
      try {
         // Returns null both when nothing is associated and when the profile manager query fails,
         // so both cases are handled by the same early return.
         Profile[] profiles = retrieveAssciatedProfileContent(objectRef);
         if (profiles == null || profiles.length == 0) {
            _logger.debug("No profiles associated for entity " +
                  objectRef.getKey());
            return null;
         }
         // The inventory service is keyed by a VM managed object reference, so a disk reference
         // must be translated back to its owning VM before the container lookup.
         ManagedObjectReference moRef = new ManagedObjectReference();
         String diskId = null;
         // For a virtual disk the key is split into a VM key, which becomes the moRef value with
         // type virtualMachine, and a disk id passed separately; for any other type the reference
         // is copied as is and diskId stays null.
         if (objectRef.getObjectType().equals(ServerObjectRef.ObjectType.virtualDiskId.toString())) {
            KeyValue vmdiskKey = PBMUtil.parseVirtualDiskKey(objectRef.getKey());
            moRef.setType(ServerObjectRef.ObjectType.virtualMachine.toString());
            moRef.setValue(vmdiskKey.getKey());
            diskId = vmdiskKey.getValue();
         } else {
            moRef.setType(objectRef.getObjectType());
            moRef.setValue(objectRef.getKey());
         }
         String containerId = _inventoryService.queryContainerId(moRef, diskId);
         // The container(storage provider) id for VSAN has a prefix,
         // strip everything up to the first ':' to get the pure id.
         if (containerId.startsWith("VSAN") ||
             containerId.startsWith("vsan")) {
            // Example: "vsan:abc" gives idx 4 and substring(5) yields "abc". With no ':' indexOf
            // returns -1, so substring(0) leaves the id unchanged.
            int idx = containerId.indexOf(":");
            containerId = containerId.substring(idx + 1, containerId.length());
         }
         // These namespaces are what the container's provider understands; a sub profile is kept
         // as matching only if one of its capabilities uses one of them.
         String[] mdResourceNamespaces = _inventoryService.getVendorNameSpace(containerId);
         // Each accepted profile replaces the previous result, so with several valid profiles the
         // returned value reflects the last capability-based requirement profile in the array.
         for (Profile profile : profiles) {
            // Profile should be capability based profile
            if (!(profile instanceof CapabilityBasedProfile)) {
               _logger.error("Invalid profile retrieved during " +
                     "processSubProfile: " + profile.getName());
               continue;
            }
   
            CapabilityBasedProfile capbilityBasedProfile =
                     (CapabilityBasedProfile)profile;
            // Profile categories should be requirement
            if (!capbilityBasedProfile.getProfileCategory().equals(
                     CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.toString())) {
               _logger.error("Invalid requirment type during " +
                     "processSubProfile " +
                     capbilityBasedProfile.getResourceType());
               // Skipped profiles do not reset the result, so a rejected profile after a valid one
               // leaves the earlier valid result in place.
               continue;
            }
            // filter by the providerNamespace of the container hosting this objectRef
            profileFilterResult = ComplianceProcessor.filterConstraintsWithNamespace(
                  capbilityBasedProfile.getConstraints(),
                  mdResourceNamespaces);
         }
      } catch (QsQueryException e) {
         // The exception is logged rather than rethrown, so the caller receives the result built
         // so far, which is null if the failure came from the container or namespace lookup before
         // the loop.
         _logger.error("Exception occured while query container id for vm : " + objectRef.toString());
      }
      return profileFilterResult;
   }

   /**
    * Filter constraints with the MD property namespace.
    *
    * @param cbpConstraints
    *           The CapabilityBasedProfile.constraints.
    *
    * @param properyNamespaces
    * 	     The MD property namespace.
    *
    * @return a ProfileFilterResult object containing the matching profile and remaining profile.  If no constraint matches the
    *         properyNamesapce, then everything is deemed as remaining constraint.
    */
   private static ProfileFilterResult filterConstraintsWithNamespace(CapabilityConstraints cbpConstraints, String[] properyNamespaces) {
      // Remaining sub profiles keep their input order, while the matching ones are gathered in a
      // HashSet, so their output order is not defined and equal sub profiles collapse to one.
      List<SubProfileCapabilityConstraints.SubProfile> remainingConstraints = new ArrayList<SubProfileCapabilityConstraints.SubProfile>();
      SubProfileCapabilityConstraints.SubProfile[] subProfiles = PBMUtil.extractSubProfiles(cbpConstraints);
      HashSet<SubProfileCapabilityConstraints.SubProfile> matchingProfiles = new HashSet<SubProfileCapabilityConstraints.SubProfile>();
      // A null or empty sub profile array produces a result with two empty arrays rather than
      // null.
      if (subProfiles != null && subProfiles.length > 0) {
         for (SubProfileCapabilityConstraints.SubProfile subProfile : subProfiles) {
            CapabilityInstance[] capInsts = subProfile.getCapability();
            // A sub profile without capabilities cannot match any namespace, so it goes straight
            // to the remaining pile.
            if (capInsts == null) {
               remainingConstraints.add(subProfile);
               continue;
            }
            // use set not Array list to avoid duplicate entry
            Set<CapabilityInstance> properties = new HashSet<CapabilityInstance>();
            for (CapabilityInstance capInst : capInsts) {
            	String namespace = capInst.getId().getNamespace();
            	// The inner break stops at the first matching namespace. Example: namespaces {"A"}
            	// and capabilities in "A" and "B" give a set of size 1, so the whole sub profile,
            	// including the "B" capability, counts as matching.
            	for (String mdPropertyNamespace: properyNamespaces) {
            		if (namespace.equals(mdPropertyNamespace)) {
            			properties.add(capInst);
            			break;
            		}
            	}
            }
            // no matching namespace, put the sub profile into the remaining pile
            if (properties.size() == 0) {
            	remainingConstraints.add(subProfile);
            } else {
               matchingProfiles.add(subProfile);
            }
         }
      }
      // Both arrays are sized exactly, so every entry is a real sub profile and no trailing nulls
      // appear.
      return new ProfileFilterResult(
    		  matchingProfiles.toArray(new SubProfileCapabilityConstraints.SubProfile[matchingProfiles.size()]),
    		  remainingConstraints.toArray(
                      new SubProfileCapabilityConstraints.SubProfile[remainingConstraints.size()]));
   }

   /**
    * Check if "associatedEnity" is associated with the profile
    *
    * @param associatedEntity
    * @return true if at least one profile is associated
    */
   public boolean isEntityAssociatedWithProfile(ServerObjectRef associatedEntity) {
      // A null result, which queryAssociatedProfile returns on failure, is treated the same as an
      // empty association and yields false.
      ProfileId[] matchingProfileIds = queryAssociatedProfile(associatedEntity);
      if (matchingProfileIds != null && matchingProfileIds.length != 0) {
         return true;
      }
      _logger.debug("No profiles associated for entity " +
            associatedEntity.getKey());
      return false;
   }

   /**
    * Extract and return the Capability sub profiles from CapabilityBased profile.
    *
    * @param profile
    *           The CapabilityBasedProfile to be processed.
    *
    * @return array of SubProfileCapabailtyContrainst objects.
    */
   public SubProfileCapabilityConstraints.SubProfile[] extractCapabilitySubProfile(
         final Profile profile) {
      // Profile should be capability based profile
      if (!(profile instanceof CapabilityBasedProfile)) {
         _logger.error("Invalid profile retrieved during " +
               "processSubProfile: " + profile.getName());
         return null;
      }
   
      CapabilityBasedProfile capbilityBasedProfile = (CapabilityBasedProfile)profile;
      if (!capbilityBasedProfile.getProfileCategory().equals(
               CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.toString())) {
         _logger.error("Invalid requirment type during " +
               "processSubProfile " +
               capbilityBasedProfile.getResourceType());
         return null;
      }
      CapabilityConstraints cbpConstraints = capbilityBasedProfile.getConstraints();
      // Only SubProfileCapabilityConstraints carries sub profiles; any other constraint shape is
      // rejected here.
      if (!(cbpConstraints instanceof SubProfileCapabilityConstraints)) {
         _logger.error("Invalid requirment type during " +
               "processSubProfile " + cbpConstraints.toString());
         return null;
      }
   
      return ((SubProfileCapabilityConstraints)cbpConstraints).getSubProfiles();
   }

   /**
    * Retrieve profile objects associated with the entity.
    *
    * @param associatedEntity
    * @return array of Profile objects
    */
   public Profile[] retrieveAssciatedProfileContent(ServerObjectRef associatedEntity) {
      // Two remote calls in sequence: ids first, then their contents; the content query is skipped
      // entirely when the id list is null or empty.
      ProfileId[] profileIds = queryAssociatedProfile(associatedEntity);
      if (profileIds != null && profileIds.length > 0) {
         return queryContent(profileIds);
      }
      return null;
   }

   /**
    * Check system label compliance
    *
    * @param capInst
    * @param objectRef
    * @return {@link ComplianceResult.ComplianceStatus}
    */
   public String checkSystemLabelCompliance(CapabilityInstance capInst,
         ServerObjectRef objectRef) {
      // Returns null, not a status, when the capability is not a system label, letting callers try
      // other checkers on the same instance.
      if (!capInst.getId().getId().equals("SystemLabel")) {
         return null;
      }
      ConstraintInstance[] constraintInst = capInst.getConstraint();
      // A legacy system label must have exactly one constraint holding exactly one property; any
      // other shape, including more than one, returns null.
      if (constraintInst.length != 1) {
         _logger.error("No constraints for capabilityInstance '" + capInst.getId() + "'");
         return null;
      }
   
      // An legacy system label should have only capability with only one instance
      PropertyInstance[] propInsts = constraintInst[0].getPropertyInstance();
      if (propInsts.length != 1) {
         _logger.error("No property instances for capabilityInstance '" + capInst.getId() + "'");
         return null;
      }
   
      // The property value is cast to String, so a non-string value raises ClassCastException to
      // the caller.
      String sysPropVal = (String)propInsts[0].getValue();
      if (_logger.isDebugEnabled()) {
         _logger.debug("Legacy system label for the entity " +
               objectRef.getKey() + "is" + "\"" + sysPropVal + "\"");
      }
      // A label unknown to the inventory is non-compliant immediately, without looking up the
      // entity's own label.
      if (!_inventoryService.isSystemLabelPresent(sysPropVal)) {
         return NON_COMPLIANT;
      }
      // now get system label based on entity
      String datastoreSysLabel = queryAssociatedSystemLabel(objectRef);
      // Comparison ignores case: a profile value "Gold" against an entity label "gold" yields
      // COMPLIANT.
      if (datastoreSysLabel != null && datastoreSysLabel.equalsIgnoreCase(sysPropVal)) {
         if (_logger.isDebugEnabled()) {
            _logger.debug("System label " + sysPropVal + "for entity " +
                  objectRef.getKey() + " compliance status is " +
                  COMPLIANT);
         }
         return COMPLIANT;
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug("System label " + sysPropVal + "for entity " +
               objectRef.getKey() + " compliance status is " +
               NON_COMPLIANT);
      }
      return NON_COMPLIANT;
   }

   /**
    * Check Tag compliance.
    * @param capInst
    * @param objectRef
    * @param datastoreInfoCache 
    * @return compliance status, or null for a non tag namespace
    * @throws QsQueryException 
    */
   public String checkTagCompliance(CapabilityInstance capInst,
         ServerObjectRef objectRef, TagComplianceTask.DatastoreTagInfoCache datastoreInfoCache) throws QsQueryException {
      // Only capabilities in the tag namespace are judged; any other namespace is logged and
      // yields null rather than a status.
      if (!capInst.getId().getNamespace().equals(
            "http://www.vmware.com/storage/tag")) {
         _logger.error("Check tag compliance returned with non matching " +
               "namespace " + capInst.getId().getNamespace() +
               " for entity " + objectRef.toString());
         return null;
      }
      // now get tag based on the entity
      TagInformation[] tags = queryDatastoreTag(objectRef, datastoreInfoCache);
      // Null tags, returned when no datastore is found or the entity type is unsupported, fall
      // through to NON_COMPLIANT.
      if (tags != null) {
         if (PBMUtil.matchingTag(capInst, tags, null)) {
            if (_logger.isDebugEnabled()) {
               _logger.debug("Tag based capability for " + objectRef.getKey() + " is compliant");
            }
            return COMPLIANT;
         }
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug("Tag based capability for " + objectRef.getKey() + " is not compliant");
      }
      return NON_COMPLIANT;
   }

   /**
    * Convert the system label capability to PolicyStatus
    *
    * @param capInst
    * @return policy status with the capability as expected value
    */
   public PolicyStatus createPolicy(CapabilityInstance capInst) {
      // The resulting PolicyStatus has only its expected value set, built from the capability's id
      // and constraints; the current value is left for the caller to fill.
      ConstraintInstance[] constraintInst = capInst.getConstraint();
      PolicyStatus policyStatus = new PolicyStatus();
      CapabilityInstance policyCapabilityInst = new CapabilityInstance();
      policyCapabilityInst.setId(capInst.getId());
      policyCapabilityInst.setConstraint(constraintInst);
      policyStatus.setExpectedValue(policyCapabilityInst);
      return policyStatus;
   }

   /**
    * Check if profile exists
    *
    * @param profileId
    * @throws InvalidArgument
    */
   public void validateProfile(ProfileId profileId) throws InvalidArgument {
      // A null id is rejected before any remote call; the argument name "profileId" is carried in
      // the fault.
      if (profileId == null) {
         _logger.error("Invalid profileId: " + profileId);
         throw new InvalidArgument("profileId");
      }
      // The returned profile is discarded; the method completes normally whenever this call
      // returns without throwing.
      PBMUtil.getProfile(_pbmService, profileId);
   }

   /**
    * Query the ids of the profiles associated with the entity.
    *
    * @param associatedEntity
    * @return profile ids, or null on failure
    */
   private ProfileId[] queryAssociatedProfile(ServerObjectRef associatedEntity) {
      // The profile manager call takes a future, and get() below blocks the calling thread until
      // that future is completed.
      Future<ProfileId[]> future = new BlockingFuture<ProfileId[]>();
      _pbmService.getProfileManager().queryAssociatedProfile(
            associatedEntity, future);
   
      ProfileId[] matchingProfileIds = null;
      // Interruption and execution failure are logged and swallowed, so null is returned on
      // failure and callers cannot tell it from a successful null result.
      try {
         matchingProfileIds = future.get();
      } catch (InterruptedException e) {
         _logger.error("Exception occured during query assocaited profile ", e);
      } catch (ExecutionException e) {
         _logger.error("Exception occured during query assocaited profile ", e);
      }
      return matchingProfileIds;
   }

   /**
    * Retrieve the profile contents for the given ids.
    *
    * @param vmProfileIds
    * @return profiles, or null on failure
    */
   private Profile[] queryContent(ProfileId[] vmProfileIds) {
      Future<Profile[]> future = new BlockingFuture<Profile[]>();
      // Same blocking pattern as queryAssociatedProfile: the content request completes the future,
      // and any failure leaves matchingProfiles null.
      _pbmService.getProfileManager().retrieveContent(vmProfileIds, future);
   
      // Retrieve all profile objects
      Profile[] matchingProfiles = null;
      try {
         matchingProfiles = future.get();
      } catch (InterruptedException e) {
         _logger.error("QueryContent failed with ", e);
      } catch (ExecutionException e) {
         _logger.error("QueryContent failed with ", e);
      }
      return matchingProfiles;
   }

   /**
    * Query datastore tag for the associated datastore of specific virtual machine or its disks
    * @param objectRef The virtual machine or the virtual disk
    * @param datastoreInfoCache
    * @return tags of the datastore, or null
    * @throws QsQueryException 
    */
   private TagInformation[] queryDatastoreTag(ServerObjectRef objectRef, TagComplianceTask.DatastoreTagInfoCache datastoreInfoCache) throws QsQueryException {
      TagInformation[] availableTags = null;
      // A virtual machine is judged by the tags of its home datastore; a virtual disk by the
      // datastore that holds that disk. Any other type leaves availableTags null.
      if (objectRef.getObjectType().equals(ServerObjectRef.ObjectType.virtualMachine.toString())) {
         ManagedObjectReference vmMOR = new ManagedObjectReference();
         vmMOR.setType(objectRef.getObjectType());
         vmMOR.setValue(objectRef.getKey());
         ManagedObjectReference dsMOR = _inventoryService.queryVmHomeDatastore(vmMOR);
         if (dsMOR != null) {
        	 if (_logger.isDebugEnabled()) {
        		 _logger.debug("[queryDatastoreTag] query datastore associated with vm "
      				 + objectRef.getKey() + " and the datastore mo id is " + dsMOR.getValue());
        	 }
        	 // Tags are read through the cache passed in by the caller rather than the inventory
        	 // service, so one cache can be shared across many entity checks.
        	 availableTags = datastoreInfoCache.getTagInfo(dsMOR);
         } else {
        	 if (_logger.isDebugEnabled()) {
        		 _logger.debug("[queryDatastoreTag] query datastore associated with vm "
                    + objectRef.getKey() + " and the datastore mo id is NULL");
        	 }
         }

      } else if (objectRef.getObjectType().equals(ServerObjectRef.ObjectType.virtualDiskId.toString())) {
         // The disk key is split into the owning VM key and the disk key, and the disk key is
         // passed to the inventory as a string, unlike queryAssociatedSystemLabel which parses it
         // as an int.
         KeyValue vmdiskKey =
                  PBMUtil.parseVirtualDiskKey(objectRef.getKey());

         String vmKey = vmdiskKey.getKey();
         String diskKey = vmdiskKey.getValue();
         ManagedObjectReference vmMOR = new ManagedObjectReference();
         vmMOR.setType(ServerObjectRef.ObjectType.virtualMachine.toString());
         vmMOR.setValue(vmKey);
         ManagedObjectReference dsMOR = _inventoryService.queryVmDiskDatastore(vmMOR, diskKey);
         if (dsMOR != null) {
        	 if (_logger.isDebugEnabled()) {
        		 _logger.debug("[queryDatastoreTag] query datastore associated with disk "
        				 + objectRef.getKey() + " and the datastore mo id is " + dsMOR.getValue());
        	 }
	         availableTags = datastoreInfoCache.getTagInfo(dsMOR);
         } else {

                 if (_logger.isDebugEnabled()) {
                       _logger.debug("[queryDatastoreTag] query datastore associated with disk "
                     				 + objectRef.getKey() + " and the datastore mo id is NULL");
                 }
         }

      }

      // The tag dump is built only when debug logging is on, so the string work costs nothing
      // otherwise.
      if (_logger.isDebugEnabled()) {
         // dump associated tags if found
         StringBuilder ret = new StringBuilder();
         ret.append("[queryDatastoreTag] associated tag for the entity key ");
         ret.append(objectRef.getKey()).append(" type ").append(objectRef.getObjectType());
         if (availableTags != null) {
            for (TagInformation tags: availableTags) {
              ret.append("Tag category ").append("'").append(tags.getCategoryName()).append("'");
              ret.append(" tag name ").append("'").append(tags.getTagName()).append("'");
            }
        	  _logger.debug(ret.toString());
         } else {
       	     ret.append(" tag is NULL");
        	  _logger.debug(ret.toString());
         }

      }

      return availableTags;
   }

   /**
    * Query the system label of a virtual machine or virtual disk.
    *
    * @param associatedEntity
    * @return the system label, or null for other entity types
    */
   private String queryAssociatedSystemLabel(ServerObjectRef associatedEntity) {
      // Only virtual machines and virtual disks have system labels; other entity types reach the
      // final null return.
      if (associatedEntity.getObjectType().equals(ServerObjectRef.ObjectType.virtualMachine.toString())) {
         ManagedObjectReference vmMOR = new ManagedObjectReference();
         vmMOR.setType(associatedEntity.getObjectType());
         vmMOR.setValue(associatedEntity.getKey());
         String systemLabel = _inventoryService.getSystemLabelCapabilityForVM(vmMOR);
         if (_logger.isDebugEnabled()) {
            _logger.debug("System label for the entity vm " + associatedEntity.getKey() +
                  " is '" + systemLabel + "'");
         }
         return systemLabel;
      } else if (associatedEntity.getObjectType().equals(
            ServerObjectRef.ObjectType.virtualDiskId.toString())) {
         KeyValue vmdiskKey =
            PBMUtil.parseVirtualDiskKey(associatedEntity.getKey());
         String vmKey = vmdiskKey.getKey();
         // Integer.parseInt throws NumberFormatException for a non-numeric disk id, and nothing
         // here catches it.
         int diskKey = Integer.parseInt(vmdiskKey.getValue());
         ManagedObjectReference vmMOR = new ManagedObjectReference();
         vmMOR.setType(ServerObjectRef.ObjectType.virtualMachine.toString());
         vmMOR.setValue(vmKey);
         // The disk is described by its owning VM reference plus the numeric disk key, which is
         // the form the inventory's disk label lookup takes.
         VirtualMachineDiskImpl vmDisk= new VirtualMachineDiskImpl();
         vmDisk.setVm(vmMOR);
         vmDisk.setDiskKey(diskKey);
         String systemLabel = _inventoryService.getSystemLabelCapabilityForVMDisk(vmDisk);
         if (_logger.isDebugEnabled()) {
            _logger.debug("System label for the entity disk " + associatedEntity.getKey() +
                  " is " + systemLabel);
         }
         return systemLabel;
      }
      if (_logger.isDebugEnabled()) {
         //client sent unsupported entity type
         _logger.debug("System label not found for the entity " + associatedEntity.getKey());
      }
      // Null here makes checkSystemLabelCompliance report NON_COMPLIANT for unsupported entity
      // types.
      return null;
   }
}
