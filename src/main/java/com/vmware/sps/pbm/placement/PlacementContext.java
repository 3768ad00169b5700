/*
 * Holds one placement request: which hubs to search, each subject's requirements, how much space
 * each subject needs, and how much free space each hub has. The constructor copies the inputs and
 * then runs three steps in a fixed order. validate() throws on bad hubs or duplicate profile
 * requirements, drops non-mandatory requirements and turns each profile requirement into a
 * constraints requirement. calculateCapacityRequirement() then reads the surviving requirements,
 * and calcuateAllHubFreespace() queries inventory for each hub. After that, addSolutions() uses
 * those two maps to keep only candidate solutions that fit on their hubs and are not already
 * present.
 */
package com.vmware.sps.pbm.placement;

import com.vmware.sps.InventoryService;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.pbm.PBMService;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.util.CommonVpxType;
import com.vmware.vim.binding.pbm.placement.CapabilityConstraintsRequirement;
import com.vmware.vim.binding.pbm.placement.CapabilityProfileRequirement;
import com.vmware.vim.binding.pbm.placement.CapacityRequirement;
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
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlacementContext {
   private PBMService _pbmService;
   private InventoryService _inventoryService;
   private CompatibilityResult[] _hubsToSearch;
   /**
    * A mutable list, because validate() removes entries from it through an iterator; a fixed-size
    * list would not allow that.
    */
   private List<SubjectRequirement> _processedRequirements;

   /**
    * Sizes are in bytes, converted from the MB in each subject's CapacityRequirement.
    */
   HashMap<PlacementSubject, Long> _subjectCapacityMap;
   /**
    * Free bytes per hub id, filled once in the constructor and later changed only through
    * setHubFreespace().
    */
   HashMap<String, Long> _hubFreespaceMap;

   private List<PlacementSolution> _solutions;
   private static final Log _logger = LogFactory.getLog(PlacementContext.class);

   PlacementContext(
      InventoryService inventoryService,
      PBMService pbmService,
      PlacementHub[] hubs,
      SubjectRequirement[] requirements) {

      _inventoryService = inventoryService;
      _pbmService = pbmService;
      // A null hubs array is not checked here before use; a null requirements array leaves the
      // list empty.
      _hubsToSearch = PBMUtil.getCompatibilityResult(hubs);
      _processedRequirements = new ArrayList<SubjectRequirement>();
      for (SubjectRequirement requirement :
            requirements == null ? new SubjectRequirement[0] : requirements) {
         _processedRequirements.add(requirement);
      }
      _solutions = new ArrayList<PlacementSolution>();

      // Order matters: validate() drops non-mandatory requirements before
      // calculateCapacityRequirement() reads them, so only a mandatory CapacityRequirement adds to
      // a subject's size.
      validate();
      calculateCapacityRequirement();
      calcuateAllHubFreespace();
   }

   public CompatibilityResult[] getHubsToSearch() {
      return _hubsToSearch;
   }

   public List<SubjectRequirement> getProcessedRequirements() {
      return _processedRequirements;
   }

   public List<PlacementSolution> getSolutions() {
      return _solutions;
   }

   public void setProcessedRequirements(List<SubjectRequirement> processedRequirements) {
      _processedRequirements = processedRequirements;
   }

   public void addSolutions(List<PlacementSolution> solutions) {
      // skip solutions that do not have enough capacity, and duplicates;
      // the capacity test is done on a hub basis
      if (solutions == null || solutions.size() == 0) {
         return;
      }
      for (PlacementSolution solution : solutions) {
         SubjectAssignment[] subjectAssignments =
            solution.getSubjectAssignment();
         if (subjectAssignments == null || subjectAssignments.length == 0) {
            _logger.error("No subject assignments found");
            return;
         }

         // Space used is tracked per solution, on top of the shared hub totals, so checking one
         // solution never lowers the space seen by the next.
         HashMap<String, Long> hubsNewSpace = new HashMap<String, Long>();
         boolean capacityMatched = true;

         for (SubjectAssignment subjectAssignment : subjectAssignments) {
            PlacementSubject subject = subjectAssignment.getSubject();
            if (subjectAssignment.getHub() == null) {
               // an unassigned subject takes no space on any hub
               continue;
            }
            String newHubId = subjectAssignment.getHub().getHubId();

            // The first subject on a hub starts from the hub's stored free space; later subjects
            // on that hub start from what is left. Example: hub free 100, subjects of 60 and 50
            // there: 60 fits and leaves 40, then 50 > 40 rejects the solution.
            Long estimatedFreespace = hubsNewSpace.get(newHubId);
            if (estimatedFreespace == null) {
               estimatedFreespace = getHubFreespace(newHubId);
            }

            // A subject with no recorded capacity counts as 0 bytes, so it always fits.
            long subjectCapacity = getSubjectCapacity(subject);
            if (estimatedFreespace < subjectCapacity) {
               _logger.debug("Placement hub " + newHubId +
                  "(" + estimatedFreespace + ")" +
                  " does not have enough capacity for subject " +
                  subject + "(" + subjectCapacity + ")");
               capacityMatched = false;
               break;
            }
            // subjects placed on the same hub share its free space
            hubsNewSpace.put(newHubId, estimatedFreespace - subjectCapacity);
         }

         if (!capacityMatched) {
            continue;
         }
         // check if this is a duplicate
         boolean dup = false;
         // Also compares against solutions accepted earlier in this same call, so two equal
         // solutions in one list produce one entry.
         for (PlacementSolution solutionInner : _solutions) {
            if (isSameAssignmentList(
                  subjectAssignments,
                  solutionInner.getSubjectAssignment())) {
               dup = true;
               break;
            }
         }
         if (!dup) {
            _solutions.add(solution);
         }
      }
   }

   /**
    * Lists match when they have the same length and every assignment in the first has an equal one
    * somewhere in the second.
    */
   private boolean isSameAssignmentList(
      SubjectAssignment[] subjectAssignments1,
      SubjectAssignment[] subjectAssignments2) {

      if (subjectAssignments1.length != subjectAssignments2.length) {
         // length is different, definitely not the same
         return false;
      }

      // The subjects within a solution may be in a different order,
      // so look up each assignment in the other list.
      for (SubjectAssignment subjectAssignment1 : subjectAssignments1) {
         boolean foundInner = false;
         for (SubjectAssignment subjectAssignment2 : subjectAssignments2) {
            if (isSameAssignment(subjectAssignment1, subjectAssignment2)) {
               foundInner = true;
               break;
            }
         }
         if (!foundInner) {
            return false;
         }
      }

      return true;
   }

   private boolean isSameAssignment(
      SubjectAssignment assignment1,
      SubjectAssignment assignment2) {

      // Subjects are compared by id and type, not by object identity.
      PlacementSubject subject1 = assignment1.getSubject();
      PlacementSubject subject2 = assignment2.getSubject();
      if (!subject1.getSubjectId().equals(subject2.getSubjectId()) ||
         !subject1.getSubjectType().equals(subject2.getSubjectType())) {
         return false;
      }
      PlacementHub hub1 = assignment1.getHub();
      PlacementHub hub2 = assignment2.getHub();
      // Reference equality covers both the shared-object case and the case where both subjects are
      // unassigned.
      if (hub1 == hub2) {
         // same hub object, or both are null
         return true;
      }
      if (hub1 == null || hub2 == null) {
         // one is a real assignment, but the other is null
         // the two are different
         return false;
      }

      // Different hub objects are equal when both their id and their type match.
      return hub1.getHubId().equals(hub2.getHubId()) &&
         hub1.getHubType().equals(hub2.getHubType());
   }

   /**
    * Runs after validate(), over the requirements that survived it.
    */
   private void calculateCapacityRequirement() {
      _subjectCapacityMap = new HashMap<PlacementSubject, Long>();
      for (SubjectRequirement requirement : _processedRequirements) {
         PlacementSubject subject = requirement.getSubject();

         // The break below means only the first CapacityRequirement of a subject is used. A later
         // SubjectRequirement for the same subject key overwrites the earlier value.
         for (Requirement innerRequirement : requirement.getRequirement()) {
            if (innerRequirement instanceof CapacityRequirement) {
               CapacityRequirement capacityRequirement =
                  (CapacityRequirement)innerRequirement;

               // MB to bytes, with long arithmetic: 10 MB becomes 10 * 1024 * 1024 = 10485760.
               _subjectCapacityMap.put(
                  subject,
                  capacityRequirement.getCapacityInMB() * 1024L * 1024L);
               break;
            }
         }
      }
   }

   private void calcuateAllHubFreespace() {
      _hubFreespaceMap = new HashMap<String, Long>();
      for (CompatibilityResult hubToSearch : _hubsToSearch) {
         String hubId = hubToSearch.getHub().getHubId();
         // One inventory query per hub; hubs with the same id keep the value from the last query.
         long freeSpace = calculateHubFreeSpace(hubId);
         if (_logger.isDebugEnabled()) {
            _logger.debug("Datastore " + hubId + " has " +
               freeSpace + " free space");
         }
         _hubFreespaceMap.put(hubId, freeSpace);
      }
   }

   private long calculateHubFreeSpace(String hubId) {
      try {
         return _inventoryService.getDatastoreFreeSpace(hubId);
      } catch (QsQueryException ex) {
         _logger.error("Failed to fetch datastore free space: " + hubId, ex);
         // A failed query counts as zero free space, so any subject with a positive size will not
         // fit on that hub in addSolutions().
         return 0;
      }
   }

   /**
    * A linear scan that matches on subject id and type rather than on map key equality, so an
    * equal subject object from a solution still finds its size; returns 0 when nothing matches.
    */
   public long getSubjectCapacity(PlacementSubject subject) {
      for (Map.Entry<PlacementSubject, Long> entry : _subjectCapacityMap.entrySet()) {
         PlacementSubject thisSubject = entry.getKey();
         if (thisSubject.getSubjectId().equals(subject.getSubjectId()) &&
            thisSubject.getSubjectType().equals(subject.getSubjectType())) {

            return entry.getValue().longValue();
         }
      }
      return 0;
   }

   /**
    * Returns null for an id that was not among the searched hubs.
    */
   public Long getHubFreespace(String hubId) {
      return _hubFreespaceMap.get(hubId);
   }

   public void setHubFreespace(String hubId, Long newFreespace) {
      _hubFreespaceMap.put(hubId, newFreespace);
   }

   /**
    * Runs inside the constructor, so InvalidArgument from here or from validateCapabilityProfile()
    * stops construction.
    */
   private void validate() {
      if (_logger.isDebugEnabled()) {
         _logger.debug("Validating placement request...");
      }

      List<SubjectRequirement> requirements = getProcessedRequirements();
      // An empty requirement list is allowed; it only means no capacity or profile checks apply.
      if (requirements == null || requirements.size() == 0) {
         // nothing to process
         _logger.debug("No requirements specified");
      }

      CompatibilityResult[] searchHubs = getHubsToSearch();
      if (searchHubs == null || searchHubs.length == 0) {
         // no hubs to search
         _logger.error("No placement hubs specified");
         throw new InvalidArgument("hubs");
      }
      for (CompatibilityResult searchHub : searchHubs) {
         PlacementHub hub = searchHub.getHub();
         if (!hub.getHubType().equals(CommonVpxType.DATASTORE_TYPE)) {
            // only support datastore hub type
            _logger.error("Invalid placement hub type: " + hub.getHubType());
            throw new InvalidArgument("hubs");
         }
      }

      // Rebuilds each subject's requirement array in place and removes a subject when none of its
      // requirements remain.
      Iterator<SubjectRequirement> iter = requirements.iterator();
      while (iter.hasNext()) {
         SubjectRequirement subjectRequirement = iter.next();
         PlacementSubject subject = subjectRequirement.getSubject();
         List<Requirement> validRequirements = new ArrayList<Requirement>();

         // subjectId to subjectTypes map
         HashMap<String, HashSet<String>> usedSubjectTypes =
            new HashMap<String, HashSet<String>>();

         for (Requirement requirement : subjectRequirement.getRequirement()) {
            if (!requirement.isMandatory()) {
               // only mandatory requirements are supported
               _logger.debug("Ignroing non-mandatory requirement.");
               continue;
            }

            // Profile requirements are swapped for constraints requirements; every other mandatory
            // requirement is kept unchanged.
            if (requirement instanceof CapabilityProfileRequirement) {
               // make sure that there is only one capability based requirement
               // for this subject
               HashSet<String> existingSubjectTypes =
                  usedSubjectTypes.get(subject.getSubjectId());
               if (existingSubjectTypes == null) {
                  existingSubjectTypes = new HashSet<String>();
                  existingSubjectTypes.add(subject.getSubjectType());
                  usedSubjectTypes.put(
                     subject.getSubjectId(),
                     existingSubjectTypes);
               } else if (existingSubjectTypes.contains(subject.getSubjectType())) {
                  // there is already an requirement for this subjectId and subjectType
                  _logger.error("Placement subject " + subject +
                     " has more than one capability based requirements," +
                     " only one is supported.");
                  throw new InvalidArgument(subject.getSubjectId());
               } else {
                  // combination of subjectId and subjectType is unique,
                  // add the type to the existing subjectTypes
                  existingSubjectTypes.add(subject.getSubjectType());
               }

               CapabilityProfileRequirement profileRequirement =
                  (CapabilityProfileRequirement)requirement;

               CapabilityConstraintsRequirement constraintsRequirement =
                  validateCapabilityProfile(profileRequirement);
               // A null result is left out of the subject's requirements.
               if (constraintsRequirement != null) {
                  validRequirements.add(constraintsRequirement);
               }
            } else {
               validRequirements.add(requirement);
            }
         }

         // A subject whose requirements were all non-mandatory or dropped leaves the request
         // entirely, so it also gets no capacity entry later.
         if (validRequirements.size() == 0) {
            iter.remove();
         } else {
            subjectRequirement.setRequirement(
               validRequirements.toArray(new Requirement[validRequirements.size()]));
         }
      }
   }

   /**
    * Throws InvalidArgument when the profile id does not resolve to a capability based profile.
    */
   private CapabilityConstraintsRequirement validateCapabilityProfile(
      CapabilityProfileRequirement requirement) {

      ProfileId profileId = requirement.getProfileId();
      CapabilityBasedProfile profile =
         PBMUtil.fetchCapabilityBasedProfile(profileId, _pbmService);
      if (profile == null) {
         _logger.error("Can not find the capbility based profile with id: "
            + profileId);
         throw new InvalidArgument("profile " + profileId);
      }

      // Only the subprofiles that pass validation are carried over; the new requirement keeps the
      // original requirement type and mandatory flag.
      List<SubProfileCapabilityConstraints.SubProfile> validSubProfiles =
         PBMUtil.validateCapabilityConstraints(profile.getConstraints(), _inventoryService);

      return new CapabilityConstraintsRequirement(
         requirement.getRequirementType(),
         requirement.isMandatory(),
         new SubProfileCapabilityConstraints(
         validSubProfiles.toArray(
         new SubProfileCapabilityConstraints.SubProfile[validSubProfiles.size()])));
   }
}
