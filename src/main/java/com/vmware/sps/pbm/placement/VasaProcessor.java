/*
 * Checks hubs against the profiles associated with their containers and, for placement, turns the
 * matches into one first-fit assignment of subjects to datastores. Both entry points map each hub
 * to a container id through the InventoryService and load that container's profiles through the
 * PBMProfileFactory. They then test the profiles with MatchingUtil.matchingConstraintsWithProfile,
 * which also receives the metadata factory and the PBMService. The matching path reports hubs
 * whose container's first profile matches. The placement path keeps every profile per container,
 * collects the matching containers for each subject and hands them to produceLocalSolution. All
 * four collaborators are set through setters and must be in place before either process method
 * runs.
 */
package com.vmware.sps.pbm.placement;

import com.vmware.sps.InventoryService;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.pbm.PBMMetadataFactory;
import com.vmware.sps.pbm.PBMProfileFactory;
import com.vmware.sps.pbm.PBMService;
import com.vmware.sps.pbm.util.MatchingUtil;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.util.CommonVpxType;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.CapabilityConstraintsRequirement;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.placement.PlacementSolution;
import com.vmware.vim.binding.pbm.placement.PlacementSubject;
import com.vmware.vim.binding.pbm.placement.Requirement;
import com.vmware.vim.binding.pbm.placement.SubjectAssignment;
import com.vmware.vim.binding.pbm.placement.SubjectRequirement;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VasaProcessor implements PlacementProcessor {
   private static Log _logger = LogFactory.getLog(VasaProcessor.class);

   /**
    * Resolves hubs to container ids and containers to profile ids. Apart from getAllVasaProvider,
    * its QsQueryException is caught per hub or per container, so one failed lookup skips only that
    * item.
    */
   private InventoryService _inventoryService;
   private PBMMetadataFactory _metadataFactory;
   private PBMProfileFactory _profileFactory;
   private PBMService _pbmService;

   public void setInventoryService(InventoryService service) {
      _inventoryService = service;
   }

   public void setPbmMetadataFactory(PBMMetadataFactory metadataFactory) {
      _metadataFactory = metadataFactory;
   }

   public void setProfileFactory(PBMProfileFactory factory) {
      _profileFactory = factory;
   }

   public void setPbmService(PBMService pbmService) {
      _pbmService = pbmService;
   }

   /**
    * The VASA flag is set only after constraints with subprofiles are found, so an early return
    * leaves it unset. A hub is kept when the first profile associated with its container matches
    * the request's constraints. A hub is left out when it has no container id, no profile id, an
    * unresolvable profile or a failed query.
    */
   @Override
   public void process(MatchingContext context) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("VasaProcessor processing matching request...");
      }

      CompatibilityResult[] hubsToSearch = context.getCompatibilityResults();
      SubProfileCapabilityConstraints constraints =
         context.getCapabilityConstraints();
      if (constraints == null) {
         _logger.warn("No constraints specified.");
         return;
      }
      SubProfileCapabilityConstraints.SubProfile[] subProfiles =
         constraints.getSubProfiles();
      if (subProfiles == null || subProfiles.length == 0) {
         _logger.warn("No subprofile to process.");
         return;
      }

      context.setVasaProcessorUsed(true);
      HashMap<String, PlacementHub> solutions =
         new HashMap<String, PlacementHub>();
      for (CompatibilityResult compatibilityResult : hubsToSearch) {
         PlacementHub hub = compatibilityResult.getHub();
         try {
            String container =
               _inventoryService.getDatastoreContainerId(hub.getHubId());
            if (container != null) {
               if (_logger.isDebugEnabled()) {
                  _logger.debug("Container id for hub " + hub.getHubId()
                        + " is " + container);
               }

               ProfileId[] profileIds =
                  _inventoryService.getAssociatedProfileForContainer(container);
               if (profileIds == null || profileIds.length == 0) {
                  _logger.warn("No profile associated for container "
                        + container);
                  continue;
               }

               // TODO: Only deal with the first one right now.
               com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile
                  vasaProfile = _profileFactory.getProfile(profileIds[0].getUniqueId());
               if (vasaProfile == null) {
                  _logger.warn("Profile does not exist: " + profileIds[0]);
                  continue;
               }
               // The single profile is wrapped in an array because the matcher takes a set of
               // profiles; the placement path makes the same call with all of a container's
               // profiles.
               if (!MatchingUtil.matchingConstraintsWithProfile(
                     new com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile[] {vasaProfile},
                     context.getCapabilityConstraints(),
                     compatibilityResult, _metadataFactory, _pbmService)) {
                  // Skip the datastore if no matching profile is found.
                  continue;
               }
               solutions.put(hub.getHubId(), hub);
            } else {
               _logger.warn("Failed to fetch contianer id for hub: " + hub);
            }
         } catch (QsQueryException e) {
            _logger.error("Query service exception: ", e);
         }
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug("VasaProcessor matching found " + solutions.size()
               + " matching hubs");
      }
      context.addMatchingHubs(solutions);
   }

   /**
    * Returns without adding solutions when the query for VASA providers fails or there are no
    * hubs. It then builds two maps keyed by container id, one to the hub id and one to the
    * compatibility result, so hubs sharing a container id collapse into the last one read.
    * Containers without loadable profiles are dropped, and each subject is matched against every
    * remaining container. produceLocalSolution then turns the matches into the solution handed to
    * the context.
    */
   @Override
   public void process(PlacementContext context) throws PBMFault {
      if (_logger.isDebugEnabled()) {
         _logger.debug("VasaProcessor processing...");
      }

      try {
         _inventoryService.getAllVasaProvider();
      } catch (QsQueryException e) {
         _logger.error("Fail to find VASA providers: ", e);
         return;
      }

      CompatibilityResult[] hubsToSearch = context.getHubsToSearch();
      if (hubsToSearch == null || hubsToSearch.length == 0) {
         _logger.error("No placement hubs");
         return;
      }

      // Get container id for each hub
      HashMap<String, String> containerToHub =
         new HashMap<String, String>();
      HashMap<String, CompatibilityResult> containerToResult =
         new HashMap<String, CompatibilityResult>();
      for (CompatibilityResult compatibilityResult : hubsToSearch) {
         String hubId = compatibilityResult.getHub().getHubId();
         try {
            String container = _inventoryService.getDatastoreContainerId(hubId);
            if (_logger.isDebugEnabled()) {
               _logger.debug("Container id for hub " + hubId + " is "
                     + container);
            }
            // HashMap permits a null key, so a hub whose container id comes back null is still
            // recorded here.
            containerToHub.put(container, hubId);
            containerToResult.put(container, compatibilityResult);
         } catch (QsQueryException e) {
            _logger.error("Failed to retrieve container id for hub: " + hubId);
         }
      }

      // Get profiles for containers
      String[] containers = containerToHub.keySet().toArray(new String[0]);
      HashMap<String, ArrayList<CapabilityBasedProfile>> containerProfile =
         new HashMap<String, ArrayList<CapabilityBasedProfile>>();
      // Every associated profile id is loaded and ids the factory cannot resolve are skipped, so a
      // container gets an entry in containerProfile only when at least one profile was found.
      for (String container : containers) {
         try {
            ProfileId[] profileIds =
               _inventoryService.getAssociatedProfileForContainer(container);
            if (profileIds != null) {
               for (ProfileId profileId : profileIds) {
                  CapabilityBasedProfile aProfile =
                     _profileFactory.getProfile(profileId.getUniqueId());
                  if (aProfile != null) {
                     ArrayList<CapabilityBasedProfile> containerProfiles =
                        containerProfile.get(container);
                     if (containerProfiles == null) {
                        containerProfiles = new ArrayList<CapabilityBasedProfile>();
                     }
                     containerProfiles.add(aProfile);
                     containerProfile.put(container, containerProfiles);
                     if (_logger.isDebugEnabled()) {
                        _logger.debug("Container " + container + " has "
                              + containerProfiles.size()
                              + " profiles associated.");
                     }
                  }
               }
            }
         } catch (QsQueryException e) {
            _logger.error("Exception from queryAssociation in VasaProcessor::process: " +
                          e.getMessage());
         }
      }

      // Remove hubs which does not have associated profiles
      Iterator<Map.Entry<String, String>> iterator =
         containerToHub.entrySet().iterator();
      // After this pass containerToHub holds exactly the keys of containerProfile.
      // containerProfile was built from containerToHub's keys and gains an entry only with a
      // profile, so produceLocalSolution finds a hub for every container it receives.
      while (iterator.hasNext()) {
         Map.Entry<String, String> entry = iterator.next();
         ArrayList<CapabilityBasedProfile> containerProfiles = containerProfile.get(entry.getKey());
         if (containerProfiles == null || containerProfiles.size() == 0) {
            iterator.remove();
            if (_logger.isDebugEnabled()) {
               _logger.debug("Ignore hub " + entry.getValue() +
                     " as it does not have associated profiles");
            }
         }
      }

      // For each SubjectRequirement, find matching containers
      HashMap<PlacementSubject, ArrayList<String>> subjectContainer =
         new HashMap<PlacementSubject, ArrayList<String>>();
      List<SubjectRequirement> processedRequirements =
         context.getProcessedRequirements();

      for (SubjectRequirement subjectRequirement : processedRequirements) {
         PlacementSubject subject = subjectRequirement.getSubject();
         if (_logger.isDebugEnabled()) {
            _logger.debug("Processing subject: " + subject);
         }

         // A container is added for each constraints requirement it satisfies, so with two
         // requirements it can appear twice; one matching requirement is enough to list it.
         // Requirements of other types are not examined here.
         ArrayList<String> result = new ArrayList<String>();
         for (Requirement requirement : subjectRequirement.getRequirement()) {
            if (requirement instanceof CapabilityConstraintsRequirement) {
               CapabilityConstraintsRequirement constraintsRequirement = (CapabilityConstraintsRequirement)requirement;
               for (Map.Entry<String, ArrayList<CapabilityBasedProfile>> entry : containerProfile
                  .entrySet()) {
                  com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile[] profiles = entry
                     .getValue().toArray(new com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile[0]);
                  if (_logger.isDebugEnabled()) {
                     _logger.debug(PBMUtil.serializeObject(constraintsRequirement
                           .getConstraints()));
                  }
                  // Every key of containerProfile came from containerToHub, so this finds the
                  // result stored for that container's hub.
                  CompatibilityResult compatibilityResult = containerToResult.get(entry.getKey());
                  if (MatchingUtil.matchingConstraintsWithProfile(profiles,
                        constraintsRequirement.getConstraints(),
                        compatibilityResult,
                        _metadataFactory, _pbmService)) {
                     result.add(entry.getKey());
                     if (_logger.isDebugEnabled()) {
                        _logger.debug("Found matching container "
                              + entry.getKey() + " for subject: " + subject);
                     }
                  }
               }
            }
         }
         // Subjects with no matching container are left out, so produceLocalSolution never gets an
         // empty list and can read index 0 without going out of range.
         if (result.size() > 0) {
            subjectContainer.put(subject, result);
         }
      }

      List<PlacementSolution> solutions =
         new ArrayList<PlacementSolution>();

      produceLocalSolution(context, containerToHub, subjectContainer, solutions);
      if (_logger.isDebugEnabled()) {
         _logger.debug("VasaProcessor found " + solutions.size() + " solutions");
      }
      context.addSolutions(solutions);
   }

   /*
    * Assigns each subject to the first matching hub with enough free space;
    * subjects without a capacity go to the first matching hub.
    */
   private void produceLocalSolution(
      PlacementContext context,
      HashMap<String, String> containerToHub,
      HashMap<PlacementSubject, ArrayList<String>> subjectContainer,
      List<PlacementSolution> solutions) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("Produce local solutions...");
      }
      List<SubjectAssignment> assignments = new ArrayList<SubjectAssignment>();
      // Caches each hub's remaining space for this call only: the first lookup asks the context,
      // and later lookups use whatever earlier subjects left.
      HashMap<String, Long> hubFreespace = new HashMap<String, Long>();
      // Subjects are visited in HashMap order, which is unspecified, so when space is short the
      // request does not decide which subject is placed first.
      for (Map.Entry<PlacementSubject, ArrayList<String>> entry : subjectContainer.entrySet()) {
         PlacementSubject subject = entry.getKey();
         ArrayList<String> containers = entry.getValue();

         // Simple bin packing here.
         long subjectSize = context.getSubjectCapacity(subject);
         // A capacity of zero needs no space check, so the subject goes to the hub of its first
         // matching container and hubFreespace is not touched.
         if (subjectSize == 0L) {
            SubjectAssignment subjectAssignment = new SubjectAssignment();
            // The assignment always names the hub with CommonVpxType.DATASTORE_TYPE, whatever type
            // the compatibility result carried.
            String hub = containerToHub.get(containers.get(0));
            subjectAssignment.
                  setHub(new PlacementHub(CommonVpxType.DATASTORE_TYPE, hub));
            subjectAssignment.setSubject(subject);
            assignments.add(subjectAssignment);
            continue;
         }

         // A subject that fits in no matching hub gets no assignment and is missing from the
         // solution.
         for (String ds : containers) {
            String hub = containerToHub.get(ds);
            if (hub == null) {
               _logger.warn("Can not find hubid for " + ds);
               continue;
            }
            long freeSpace = hubFreespace.containsKey(hub) ? hubFreespace.get(hub)
                  : context.getHubFreespace(hub);
            // First fit: for example, with free space 100 and a subject size of 60, the hub is
            // left with 40 and a following subject of 50 falls through to the next container.
            // The rest is kept for this solution only; the hub's cached free space stays as it
            // is, since addSolutions checks the whole solution against it.
            if (freeSpace >= subjectSize) {
               SubjectAssignment subjectAssignment = new SubjectAssignment();
               subjectAssignment.setHub(new PlacementHub(
                     CommonVpxType.DATASTORE_TYPE, hub));
               subjectAssignment.setSubject(subject);
               assignments.add(subjectAssignment);
               hubFreespace.put(hub, freeSpace - subjectSize);
               break;
            }
         }
      }
      // All assigned subjects share one PlacementSolution; when no subject was assigned, no
      // solution is added.
      if (assignments.size() > 0) {
         PlacementSolution solution = new PlacementSolution();
         solution.setSubjectAssignment(assignments.toArray(new SubjectAssignment[0]));
         solutions.add(solution);
      }
   }
}
