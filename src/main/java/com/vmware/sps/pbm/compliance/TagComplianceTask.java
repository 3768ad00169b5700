package com.vmware.sps.pbm.compliance;

import com.vmware.pbm.util.ComplianceResultFactory;
import com.vmware.sps.InventoryService;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.pbm.TagInformation;
import com.vmware.sps.pbm.TagService;
import com.vmware.sps.pbm.impl.PBMMetadataFactoryImpl;
import com.vmware.sps.pbm.placement.TagProcessor;
import com.vmware.sps.pbm.util.ProfileFilterResult;
import com.vmware.sps.qs.QsQueryTemplate;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult.ComplianceStatus;
import com.vmware.vim.binding.pbm.compliance.PolicyStatus;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Checks the tag and system label rules of each entity's profile against the datastore the entity
 * lives on. A sub-profile is compliant when all of its rules hold.
 * <p>
 * For entities on non-object storage this gives the whole answer: the entity is compliant when any
 * sub-profile is, and the result (or a fault, by entity key) goes into the context. For
 * object-backed entities it gives one {@link SubProfileComplianceResult} per sub-profile, and the
 * storage provider's answer decides the rules of the sub-profile it provisioned.
 */
public class TagComplianceTask extends BaseComplianceTask {
   private static final Log _logger = LogFactory.getLog(TagComplianceTask.class);

   /**
    * These are strings, because the compliance processor reports statuses as constant names.
    */
   private static final String COMPLIANT = ComplianceStatus.compliant.toString();
   private static final String NON_COMPLIANT = ComplianceStatus.nonCompliant.toString();

   private final ComplianceCheckContext _ctx;
   private final ComplianceProcessor _complianceProcessor;
   private final List<ServerObjectRef> _objects;
   private final boolean _objectBacked;
   private final DatastoreTagInfoCache _datastoreTagInfoCache;

   /**
    * @param ctx the shared state of the compliance check
    * @param inventoryService not needed here, the compliance processor queries the inventory
    * @param complianceProcessor
    * @param objects the entities to check; only read, the caller removes from it later
    * @param objectBacked true when all the entities live on object storage
    * @param tagService
    */
   public TagComplianceTask(ComplianceCheckContext ctx, InventoryService inventoryService,
                            ComplianceProcessor complianceProcessor, List<ServerObjectRef> objects,
                            boolean objectBacked, TagService tagService) {
      _ctx = ctx;
      _complianceProcessor = complianceProcessor;
      _objects = objects;
      _objectBacked = objectBacked;
      // The cache belongs to this task alone, so each datastore's tags are read at most once per
      // task.
      _datastoreTagInfoCache = new DatastoreTagInfoCache(tagService);
   }

   @Override
   public void run() {
      for (ServerObjectRef entity : _objects) {
         try {
            checkEntity(entity);
         } catch (Exception e) {
            _logger.error("Tag compliance check failed for entity " + entity.getKey(), e);
            _error = e;
            // An object-backed entity left without sub-profile results falls back to the storage
            // provider's answer, so only the non-object path records the fault.
            if (!_objectBacked) {
               _ctx.setFaultMap(entity.getKey(), createFault(
                     "Tag compliance check failed for entity " + entity.getKey(), e));
            }
         }
      }
   }

   /**
    * Check one entity and put its result into the context.
    *
    * @param entity
    * @throws QsQueryException
    */
   private void checkEntity(ServerObjectRef entity) throws QsQueryException {
      Profile profile = findProfile(entity);
      // Null means the profile is not a requirement profile made of sub-profiles.
      SubProfile[] subProfiles = _complianceProcessor.extractCapabilitySubProfile(profile);
      if (subProfiles == null) {
         throw createFault("Profile " + profile.getProfileId() +
               " is no requirement profile made of sub-profiles", null);
      }
      ProfileId profileId = profile.getProfileId();

      // The sub-profiles the storage provider provisioned the object with are those holding
      // capabilities of the container's vendor namespaces. The filter works on its own copy of the
      // profile content, so they are matched by name.
      Set<String> provisionedNames = new HashSet<String>();
      if (_objectBacked) {
         // With no filter result, no sub-profile counts as provisioned. Every vendor capability
         // then counts as not met.
         ProfileFilterResult filterResult = _complianceProcessor.getProfileFilterResult(entity);
         if (filterResult != null && filterResult.getMatchedSubProfiles() != null) {
            for (SubProfile matched : filterResult.getMatchedSubProfiles()) {
               provisionedNames.add(matched.getName());
            }
         }
      }

      List<SubProfileComplianceResult> subProfileResults = new ArrayList<SubProfileComplianceResult>();
      boolean compliant = false;
      PolicyStatus[] violatedPolicies = null;
      for (SubProfile subProfile : subProfiles) {
         CapabilityInstance[] capabilities = subProfile.getCapability();
         // A sub-profile without capabilities would pass any entity; profile validation skips
         // such sub-profiles too.
         if (capabilities == null || capabilities.length == 0) {
            continue;
         }
         boolean provisioned = provisionedNames.contains(subProfile.getName());
         List<PolicyStatus> violations = new ArrayList<PolicyStatus>();
         for (CapabilityInstance capability : capabilities) {
            // A null status is neither met nor violated. A provisioned sub-profile can therefore
            // pass here on its tags and labels alone.
            String status = checkCapability(capability, entity, provisioned);
            if (NON_COMPLIANT.equals(status)) {
               violations.add(_complianceProcessor.createPolicy(capability));
            }
         }
         String subProfileStatus = COMPLIANT;
         PolicyStatus[] subProfileViolations = null;
         if (violations.isEmpty()) {
            // The entity is compliant as soon as any checked sub-profile has no violation.
            compliant = true;
         } else {
            subProfileStatus = NON_COMPLIANT;
            subProfileViolations = violations.toArray(new PolicyStatus[violations.size()]);
            // As in the fallback for object-backed entities, the last non-compliant sub-profile
            // tells what is violated.
            violatedPolicies = subProfileViolations;
         }
         if (_logger.isDebugEnabled()) {
            _logger.debug("Sub profile " + subProfile.getName() + " of profile " + profileId +
                  " for entity " + entity.getKey() + " is " + subProfileStatus +
                  (provisioned ? " (provisioned)" : ""));
         }
         // Sub-profiles without capabilities add no entry. If all are like that, the list is empty
         // and a non-object entity ends non-compliant with no violated policies.
         subProfileResults.add(new SubProfileComplianceResult(profileId, provisioned,
               subProfileStatus, subProfileViolations));
      }

      if (_objectBacked) {
         // The list stays modifiable: post-processing removes the results it has used.
         _ctx.setSubProfileComplianceResult(entity, subProfileResults);
         return;
      }
      ComplianceResult result = ComplianceResultFactory.createComplianceResult(entity, profileId,
            compliant ? ComplianceStatus.compliant : ComplianceStatus.nonCompliant);
      if (!compliant && violatedPolicies != null) {
         result.setViolatedPolicies(violatedPolicies);
      }
      _ctx.setNonObjectComplianceResult(entity, result);
   }

   /**
    * Check one capability of a sub-profile against the entity's datastore.
    *
    * @param capability
    * @param entity
    * @param provisioned true when the storage provider checks this sub-profile
    * @return compliance status, or null when the capability is not for this task to judge
    * @throws QsQueryException
    */
   private String checkCapability(CapabilityInstance capability, ServerObjectRef entity,
                                  boolean provisioned) throws QsQueryException {
      // The legacy label capability is matched by id alone, before any namespace test.
      if (PBMMetadataFactoryImpl.VASA_LEGACY_CAPABILITY_ID.equals(capability.getId().getId())) {
         return _complianceProcessor.checkSystemLabelCompliance(capability, entity);
      }
      if (TagProcessor.TAG_PROVIDER_NS.equals(capability.getId().getNamespace())) {
         return _complianceProcessor.checkTagCompliance(capability, entity, _datastoreTagInfoCache);
      }
      // A vendor capability is for the storage provider to check, and only the provider of the
      // entity's container does so. Tags and labels cannot meet it anywhere else.
      return provisioned ? null : NON_COMPLIANT;
   }

   /**
    * Find the content of the profile to check the entity against: the requested profile, or the
    * one associated with the entity when none was requested. Only the entity's associated profiles
    * can be read here.
    *
    * @param entity
    * @return the profile
    */
   private Profile findProfile(ServerObjectRef entity) {
      String profileId = null;
      // This is the same choice of profile as in the object storage task, so both tasks check an
      // entity against the same profile.
      ProfileId requested = _ctx.getCurrentProfile().getProfileId();
      if (requested != null && requested.getUniqueId() != null &&
            requested.getUniqueId().trim().length() > 0) {
         profileId = requested.getUniqueId();
      } else {
         profileId = _ctx.getAssociatedProfileId(entity);
      }
      Profile[] profiles = _complianceProcessor.retrieveAssciatedProfileContent(entity);
      // A requested profile that is not among the entity's associated profiles ends in the fault
      // below.
      if (profileId != null && profiles != null) {
         for (Profile profile : profiles) {
            if (profile != null && profile.getProfileId() != null &&
                  profileId.equals(profile.getProfileId().getUniqueId())) {
               return profile;
            }
         }
      }
      throw createFault("Profile " + profileId + " is not associated with entity " +
            entity.getKey(), null);
   }

   private PBMFault createFault(String message, Exception cause) {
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

   /**
    * The tags of the datastores met by one task, so the tags of each datastore are read from the
    * tagging service once. Used by the task's own thread only.
    */
   public static class DatastoreTagInfoCache {
      private final TagService _tagService;
      // Keyed by datastore moid: the inventory hands out a new reference on every lookup.
      private final Map<String, TagInformation[]> _tagInfo = new HashMap<String, TagInformation[]>();

      DatastoreTagInfoCache(TagService tagService) {
         _tagService = tagService;
      }

      /**
       * Get the tags attached to a datastore.
       *
       * @param datastore
       * @return the tags, or null when the datastore id is no valid URI
       */
      public TagInformation[] getTagInfo(ManagedObjectReference datastore) {
         String key = datastore.getValue();
         // containsKey is used so that a null kept after a bad URI is also served from the cache
         // and not queried again.
         if (_tagInfo.containsKey(key)) {
            return _tagInfo.get(key);
         }
         TagInformation[] tags = null;
         String qsId = QsQueryTemplate.getQsIdFromMoRef(datastore);
         try {
            tags = _tagService.getAssociatedTags(new URI(qsId));
         } catch (URISyntaxException e) {
            _logger.error("Invalid datastore id " + qsId + " for a tag query", e);
         }
         _tagInfo.put(key, tags);
         return tags;
      }
   }
}
