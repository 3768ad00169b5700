package com.vmware.sps.pbm.compliance;

import com.vmware.pbm.compliance.ComplianceSubject;
import com.vmware.pbm.util.ComplianceResultFactory;
import com.vmware.sps.InventoryService;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.pbm.PBMService;
import com.vmware.sps.pbm.StorageService;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult.ComplianceStatus;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfile;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Asks the storage provider of one storage container whether the objects backing the given
 * entities comply with their profile. Each entity is mapped to its object uuid, the profile is cut
 * down to the capabilities of the container's vendor namespaces, and the provider's answer for each
 * object goes into the context by object uuid, as does any fault.
 */
public class ObjectStorageComplianceTask extends BaseComplianceTask {
   private static final Log _logger = LogFactory.getLog(ObjectStorageComplianceTask.class);

   private final ComplianceProcessor _complianceProcessor;
   private final StorageService _storageService;
   private final InventoryService _inventoryService;
   private final ComplianceCheckContext _ctx;
   private final String _containerUuid;
   private final List<ServerObjectRef> _entities;
   private final PBMService _pbmService;

   /**
    * @param complianceProcessor
    * @param storageService
    * @param inventoryService
    * @param ctx the shared state of the compliance check
    * @param containerUuid the container id as the inventory reports it, e.g. "VSAN:52ab..."
    * @param entities the entities backed by objects of this container
    * @param pbmService
    */
   public ObjectStorageComplianceTask(ComplianceProcessor complianceProcessor,
                                      StorageService storageService,
                                      InventoryService inventoryService,
                                      ComplianceCheckContext ctx, String containerUuid,
                                      List<ServerObjectRef> entities, PBMService pbmService) {
      _complianceProcessor = complianceProcessor;
      _storageService = storageService;
      _inventoryService = inventoryService;
      _ctx = ctx;
      _containerUuid = containerUuid;
      _entities = entities;
      _pbmService = pbmService;
   }

   @Override
   public void run() {
      for (ServerObjectRef entity : _entities) {
         addComplianceSubject(entity);
      }
      // This reads every subject recorded for the container, not only the entities of this run. An
      // entity that could not be mapped is missing here, since its fault sits under its own key,
      // so an empty list leaves nothing to ask the provider.
      List<ComplianceSubject> subjects = _ctx.getComplianceSubject().get(_containerUuid);
      if (subjects == null || subjects.isEmpty()) {
         return;
      }

      // The provider checks one profile per call, so the subjects are grouped by the profile they
      // are checked against.
      Map<String, List<ComplianceSubject>> subjectsByProfile = new HashMap<String, List<ComplianceSubject>>();
      for (ComplianceSubject subject : subjects) {
         // The key is the object uuid that addComplianceSubject stored the profile under. Each
         // profile id gets its own group, and so its own provider call.
         String profileId = _ctx.getDiskProfileAssociationMap().get(subject.getObjectUuid());
         List<ComplianceSubject> profileSubjects = subjectsByProfile.get(profileId);
         if (profileSubjects == null) {
            profileSubjects = new ArrayList<ComplianceSubject>();
            subjectsByProfile.put(profileId, profileSubjects);
         }
         profileSubjects.add(subject);
      }

      // The namespaces are read once and shared by all profiles. When none are found, every
      // subject of the container gets the same fault.
      String[] namespaces = null;
      try {
         namespaces = queryVendorNamespaces();
      } catch (Exception e) {
         _logger.error("No vendor namespace found for container " + _containerUuid, e);
         // _error keeps only the latest failure. Failures of other profiles in the loop below
         // overwrite it.
         _error = e;
         setFault(subjects, createFault("No vendor namespace found for container " +
               _containerUuid, e));
         return;
      }

      for (Map.Entry<String, List<ComplianceSubject>> entry : subjectsByProfile.entrySet()) {
         // A failure faults the subjects of that profile only, and the other profiles are still
         // checked.
         try {
            checkCompliance(entry.getKey(), entry.getValue(), namespaces);
         } catch (Exception e) {
            _logger.error("Compliance check of profile " + entry.getKey() + " by the provider of " +
                  "container " + _containerUuid + " failed", e);
            _error = e;
            setFault(entry.getValue(), createFault("Compliance check of profile " + entry.getKey() +
                  " by the provider of container " + _containerUuid + " failed", e));
         }
      }
   }

   /**
    * Map the entity to the uuid of the object backing it and record it as a subject of this
    * container. An entity that cannot be mapped is recorded under its own key with a fault, so the
    * caller finds the fault where it looks for the result.
    *
    * @param entity
    */
   private void addComplianceSubject(ServerObjectRef entity) {
      String profileId = null;
      // A requested profile wins when its unique id is not blank; otherwise each entity's own
      // association is used. The id is tested trimmed but kept as given.
      ProfileId requested = _ctx.getCurrentProfile().getProfileId();
      if (requested != null && requested.getUniqueId() != null &&
            requested.getUniqueId().trim().length() > 0) {
         profileId = requested.getUniqueId();
      } else {
         profileId = _ctx.getAssociatedProfileId(entity);
      }
      String uuid = null;
      try {
         // Thrown inside the try so that a missing profile and a failed uuid lookup end in the
         // same fault path.
         if (profileId == null) {
            throw createFault("No profile associated with entity " + entity.getKey(), null);
         }
         uuid = queryObjectUuid(entity);
      } catch (Exception e) {
         _logger.error("Cannot check compliance of entity " + entity.getKey() +
               " with the provider of container " + _containerUuid, e);
         _error = e;
         // Without an object uuid, the entity key serves as both the object key and the fault key,
         // so the fault can be traced back to the entity.
         _ctx.setObjectKey(entity.getKey(), entity);
         _ctx.setFaultMap(entity.getKey(), createFault("Cannot check compliance of entity " +
               entity.getKey() + " with the provider of container " + _containerUuid, e));
         return;
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug("Entity " + entity.getKey() + " is backed by object " + uuid +
               " in container " + _containerUuid);
      }
      // The association must be stored by uuid before run() groups the subjects, because grouping
      // reads it by uuid.
      _ctx.setObjectKey(uuid, entity);
      _ctx.setDiskProfileAssociation(uuid, profileId);
      _ctx.addComplianceSubject(new ComplianceSubject(uuid, entity), _containerUuid);
   }

   /**
    * Query the uuid of the object backing a virtual machine home or a virtual disk.
    *
    * @param entity
    * @return the object uuid
    * @throws QsQueryException when the entity has no object uuid
    */
   private String queryObjectUuid(ServerObjectRef entity) throws QsQueryException {
      String uuid = null;
      // Only VM homes and virtual disks are mapped. Any other type leaves uuid null and ends in
      // the exception below.
      if (entity.getObjectType().equals(ServerObjectRef.ObjectType.virtualMachine.toString())) {
         ManagedObjectReference vmRef = new ManagedObjectReference();
         vmRef.setType(entity.getObjectType());
         vmRef.setValue(entity.getKey());
         uuid = _inventoryService.queryVMHomeUuid(vmRef);
      } else if (entity.getObjectType().equals(
            ServerObjectRef.ObjectType.virtualDiskId.toString())) {
         KeyValue vmdiskKey = PBMUtil.parseVirtualDiskKey(entity.getKey());
         uuid = _inventoryService.getVirtualDiskUUID(vmdiskKey.getKey(), vmdiskKey.getValue());
      }
      if (uuid == null || uuid.trim().length() == 0) {
         throw new QsQueryException("No object uuid found for entity " + entity.getKey());
      }
      // The uuid is returned trimmed, because it becomes the key of every context map for this
      // subject.
      return uuid.trim();
   }

   /**
    * Query the vendor namespaces of the container's storage providers.
    *
    * @return the namespaces, never empty
    * @throws QsQueryException
    */
   private String[] queryVendorNamespaces() throws QsQueryException {
      // As for the profile filter of the compliance processor, the VSAN container id loses its
      // prefix, e.g. "VSAN:52ab" becomes "52ab".
      String containerId = _containerUuid;
      // Only the text up to the first colon is dropped. "vsan:52ab" becomes "52ab", while an id
      // with no colon stays whole, since indexOf gives -1 and substring(0) keeps it all.
      if (containerId.startsWith("VSAN") || containerId.startsWith("vsan")) {
         containerId = containerId.substring(containerId.indexOf(":") + 1);
      }
      String[] namespaces = _inventoryService.getVendorNameSpace(containerId);
      if (namespaces == null || namespaces.length == 0) {
         throw new QsQueryException("No vendor namespace found for container " + containerId);
      }
      return namespaces;
   }

   /**
    * Ask the container's storage provider for the compliance of the subjects with one profile and
    * put the answer for each subject into the context.
    *
    * @param profileId
    * @param subjects
    * @param namespaces the vendor namespaces of the container
    */
   private void checkCompliance(String profileId, List<ComplianceSubject> subjects,
                                String[] namespaces) {
      CapabilityBasedProfile profile = PBMUtil.getProfile(_pbmService, new ProfileId(profileId));
      // This test runs on the whole profile, before the namespace filter below narrows its
      // constraints.
      if (_complianceProcessor.extractCapabilitySubProfile(profile) == null) {
         throw createFault("Profile " + profileId +
               " is no requirement profile made of sub-profiles", null);
      }
      // The provider judges only the capabilities of its own namespaces; tags and labels are
      // checked by the tag compliance task.
      profile.setConstraints(PBMUtil.getMatchedCapabilityConstraints(profile.getConstraints(),
            namespaces));
      SubProfile[] subProfiles = PBMUtil.extractSubProfiles(profile);
      // When the filter leaves no sub-profile, there is nothing for the provider to judge. The
      // thrown fault lands on every subject of this profile through run().
      if (subProfiles == null || subProfiles.length == 0) {
         throw createFault("Profile " + profileId + " has no capability of the providers of " +
               "container " + _containerUuid, null);
      }

      ComplianceResult[] providerResults = _storageService.queryComplianceResult(_containerUuid,
            subjects.toArray(new ComplianceSubject[subjects.size()]), profile);

      // The provider names each object by its uuid or by the entity it stands for.
      Map<String, ComplianceSubject> subjectByKey = new HashMap<String, ComplianceSubject>();
      for (ComplianceSubject subject : subjects) {
         subjectByKey.put(subject.getObjectUuid(), subject);
         subjectByKey.put(subject.getEntity().getKey(), subject);
      }
      Map<String, ComplianceResult> resultByUuid = new HashMap<String, ComplianceResult>();
      if (providerResults != null) {
         for (ComplianceResult providerResult : providerResults) {
            ComplianceSubject subject = null;
            // A result with no object or an unknown key is dropped. Its subject then gets the "no
            // compliance result" fault below.
            if (providerResult != null && providerResult.getObject() != null) {
               subject = subjectByKey.get(providerResult.getObject().getKey());
            }
            if (subject == null) {
               _logger.error("Result for an unknown object from the provider of container " +
                     _containerUuid + " ignored");
               continue;
            }
            // The stored result names the entity and the checked profile; the caller hands it on
            // as it is.
            ComplianceResult result = ComplianceResultFactory.createComplianceResult(
                  subject.getEntity(), profile.getProfileId(),
                  ComplianceStatus.valueOf(providerResult.getComplianceStatus()));
            result.setViolatedPolicies(providerResult.getViolatedPolicies());
            // If the provider answers twice for one object, the later answer wins.
            resultByUuid.put(subject.getObjectUuid(), result);
         }
      }

      for (ComplianceSubject subject : subjects) {
         ComplianceResult result = resultByUuid.get(subject.getObjectUuid());
         // Each subject ends with either a result or a fault in the context, never neither.
         if (result == null) {
            _ctx.setFaultMap(subject.getObjectUuid(), createFault("No compliance result for " +
                  "object " + subject.getObjectUuid() + " from the provider of container " +
                  _containerUuid, null));
            continue;
         }
         if (_logger.isDebugEnabled()) {
            _logger.debug("Object " + subject.getObjectUuid() + " of entity " +
                  subject.getEntity().getKey() + " is " + result.getComplianceStatus() +
                  " with profile " + profileId);
         }
         _ctx.setVasaComplianceResult(subject.getObjectUuid(), result);
      }
   }

   private void setFault(List<ComplianceSubject> subjects, PBMFault fault) {
      for (ComplianceSubject subject : subjects) {
         _ctx.setFaultMap(subject.getObjectUuid(), fault);
      }
   }

   private PBMFault createFault(String message, Exception cause) {
      // An existing PBMFault is passed on as it is, so the message given here is dropped.
      if (cause instanceof PBMFault) {
         return (PBMFault) cause;
      }
      PBMFault fault = new PBMFault();
      fault.setMessage(message);
      if (cause != null) {
         fault.setFaultCause(cause);
      }
      return fault;
   }
}
