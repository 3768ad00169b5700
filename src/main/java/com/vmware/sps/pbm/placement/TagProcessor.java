/*
 * Narrows placement and matching to hubs whose tags satisfy the tag-namespace capabilities in a
 * request's subprofiles, and strips those capabilities out so later processors see only what is
 * left. Both process entry points lead into processCapabilityConstraints, which runs
 * processSubProfile on each subprofile. processSubProfile in turn combines the per-tag hub sets
 * from processTag, which asks the TagService for each hub's tags using the URI built by createURI.
 * Requests are rewritten in place: capabilities, subprofiles and whole requirements disappear once
 * their tags are resolved. setTagService must be called before either process method reaches
 * processTag.
 */
package com.vmware.sps.pbm.placement;

import com.vmware.sps.pbm.TagInformation;
import com.vmware.sps.pbm.TagService;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.placement.CapabilityConstraintsRequirement;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.placement.PlacementSolution;
import com.vmware.vim.binding.pbm.placement.PlacementSubject;
import com.vmware.vim.binding.pbm.placement.Requirement;
import com.vmware.vim.binding.pbm.placement.SubjectAssignment;
import com.vmware.vim.binding.pbm.placement.SubjectRequirement;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfile;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfileWithCandidates;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TagProcessor implements PlacementProcessor {

   private static Log _logger = LogFactory.getLog(TagProcessor.class);

   /**
    * Capability instances whose id namespace equals this string are handled as tags; every other
    * capability is passed through unchanged into the remaining list.
    */
   public static final String
      TAG_PROVIDER_NS = "http://www.vmware.com/storage/tag";

   /**
    * Queried once per hub for each tag capability in processTag, so a subprofile with two tags
    * over ten hubs makes up to twenty lookups; fewer when an empty intersection stops the loop
    * early.
    */
   private TagService _tagService;

   public void setTagService(TagService tagService) {
      _tagService = tagService;
   }

   /**
    * For each pending subject requirement, builds one solution that assigns the subject to every
    * hub its tag constraints allow, rather than choosing a single hub; a subject with an empty hub
    * set yields no solution. The emptiness check must come after processSubjectRequirement,
    * because that call rewrites the requirement array. A subject whose requirements were all
    * tag-only ends with zero requirements and is removed through the iterator, which avoids
    * ConcurrentModificationException while the loop runs.
    */
   public void process(PlacementContext context) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("TagProcessor processing...");
      }

      // Tag processor starts its process with all the hubs to search
      CompatibilityResult[] hubsToSearch = context.getHubsToSearch();

      List<SubjectRequirement> processedRequirements =
         context.getProcessedRequirements();

      List<PlacementSolution> solutions = new ArrayList<PlacementSolution>();
      Iterator<SubjectRequirement> it = processedRequirements.iterator();
      while (it.hasNext()) {
         SubjectRequirement subjReq = it.next();
         HashMap<String, PlacementHub> hubs =
            processSubjectRequirement(hubsToSearch, subjReq);
         // The array is sized to the map, so i fills every slot in the map's iteration order.
         int i = 0;
         SubjectAssignment subjReqSolution[] =
            new SubjectAssignment[hubs.size()];
         for (Map.Entry<String, PlacementHub> item: hubs.entrySet()) {
            SubjectAssignment assignment =
               new SubjectAssignment(subjReq.getSubject(),
                                     item.getValue());
            subjReqSolution[i++] = assignment;
         }

         if (subjReqSolution.length > 0) {
            solutions.add(new PlacementSolution(subjReqSolution, null));
         }

         // If this requirement has been fully processed, nothing left
         // to be parsed out, then remove this requirement from the list.
         if (subjReq.getRequirement().length == 0) {
            it.remove();
         }
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug("TagProcessor found " + solutions.size() + " solutions");
      }
      context.addSolutions(solutions);
   }

   /**
    * Returns early and leaves the context untouched when there are no constraints or no
    * subprofiles. Otherwise hubs matched by subprofiles made only of tags go to the context, and
    * the constraints are replaced by the subprofiles that still carry non-tag capabilities.
    * Subprofiles whose tags matched nothing, and those left with no capabilities, vanish from the
    * constraints.
    */
   @Override
   public void process(MatchingContext context) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("TagProcessor processing matching request...");
      }

      // Tag processor starts its process with all the hubs to search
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

      List<SubProfile> simplifiedSubProfiles = new ArrayList<SubProfile>();
      HashMap<String, PlacementHub> matchingHubs =
         processCapabilityConstraints(constraints, hubsToSearch,
            simplifiedSubProfiles);
      if (_logger.isDebugEnabled()) {
         _logger.debug("TagProcessor matching found " + matchingHubs.size()
               + " matching hubs");
      }
      context.addMatchingHubs(matchingHubs);
      // The new array may be empty, for example when every subprofile was tag-only; a processor
      // that returns on zero subprofiles, as VasaProcessor does, then skips the request.
      constraints.setSubProfiles(simplifiedSubProfiles
            .toArray(new SubProfile[simplifiedSubProfiles.size()]));
   }

   /**
    * Combines the hub sets of every capability-constraints requirement of one subject and rewrites
    * the subject's requirement array to what is left. Other requirement types are kept as they
    * are, and a constraints requirement is kept only while it still has subprofiles after its tags
    * were stripped. Throws InvalidArgument for a null or empty array. When the subject has no
    * constraints requirement, hubs stays null and an empty map is returned, so process builds no
    * solution for it.
    */
   private HashMap<String, PlacementHub> processSubjectRequirement(
         CompatibilityResult[] hubsToSearch, SubjectRequirement subReq) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("processSubjectRequirement processing... ");
      }
      PlacementSubject subject = subReq.getSubject();

      // Extract requirement from subReq
      Requirement requirements[] = subReq.getRequirement();
      if (requirements == null || requirements.length == 0) {
         _logger.error("Invalid requirements.");
         throw new InvalidArgument("requirement");
      }

      List<Requirement> newRemainingRequirements = new ArrayList<Requirement>();
      HashMap<String, PlacementHub> hubs = null;
      for (Requirement aReq : requirements) {
         HashMap<String, PlacementHub> currentHubs =
            new HashMap<String, PlacementHub>();
         if (aReq instanceof CapabilityConstraintsRequirement) {
            CapabilityConstraintsRequirement constraintsReq =
               (CapabilityConstraintsRequirement) aReq;
            currentHubs =
               processCapabilityConstraintsRequirement(subject, hubsToSearch,
                  constraintsReq);
            SubProfile[] subProfiles =
               PBMUtil.extractSubProfiles(constraintsReq);
            if (subProfiles != null && subProfiles.length > 0) {
               newRemainingRequirements.add(aReq);
            }
            // false selects intersection. Once the set is empty, no further requirement can widen
            // it, but every requirement is still visited so that none is left out of the
            // rewritten list.
            hubs = PBMUtil.combineSelection(false, hubs, currentHubs);
         } else {
            // For other type requirements, just put them into
            // subjectReq.
            newRemainingRequirements.add(aReq);
         }
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug("processSubjectRequirement found "
               + (hubs == null ? 0 : hubs.size()) + " datastores");
      }
      subReq
         .setRequirement(newRemainingRequirements
               .toArray(new Requirement[newRemainingRequirements.size()]));
      return hubs == null ? new HashMap<String, PlacementHub>() : hubs;
   }

   /**
    * Resolves the tags of one requirement and replaces its constraints, whatever their type, with
    * a new SubProfileCapabilityConstraints holding only the subprofiles that still carry non-tag
    * capabilities. After this call the caller reads what is left through
    * PBMUtil.extractSubProfiles.
    */
   private HashMap<String, PlacementHub> processCapabilityConstraintsRequirement(
         PlacementSubject subject, CompatibilityResult[] hubsToSearch,
         CapabilityConstraintsRequirement constraintsReq) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("processCapabilityConstraintsRequirement processing... ");
      }
      List<SubProfile> processedSubProfiles = new ArrayList<SubProfile>();
      HashMap<String, PlacementHub> hubs =
         processCapabilityConstraints(
            constraintsReq.getConstraints(), hubsToSearch,
            processedSubProfiles);

      if (_logger.isDebugEnabled()) {
         _logger.debug("processCapabilityConstraintsRequirement found "
               + hubs.size() + " datastores");
      }
      // If this capability constraints requirement has been fully
      // satisfied, then remove this requirement.
      SubProfile[] subs =
         processedSubProfiles.toArray(new SubProfile[processedSubProfiles
               .size()]);
      constraintsReq.setConstraints(new SubProfileCapabilityConstraints(subs));
      return hubs;
   }

   /**
    * Sorts each subprofile's result into one of three outcomes. A subprofile with capabilities
    * left is appended to processedSubProfiles for later processors. One left with no capabilities
    * that is a SubProfileWithCandidates means tags alone decided it, so its hubs are merged into
    * the returned map. Anything else is dropped, including a null result from unmatched tags or an
    * unparsable URI. The merge across subprofiles uses combineSelection with true, while the steps
    * within a subprofile and across requirements use false.
    */
   private HashMap<String, PlacementHub> processCapabilityConstraints(
         CapabilityConstraints constraints,
         CompatibilityResult[] hubsToSearch,
         List<SubProfile> processedSubProfiles) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("processCapabilityConstraints processing... ");
      }
      HashMap<String, PlacementHub> hubs = new HashMap<String, PlacementHub>();
      SubProfile[] orgSubProfiles =
         PBMUtil.extractSubProfiles(constraints);
      if (orgSubProfiles != null && orgSubProfiles.length > 0) {
         for (SubProfile orgSubProfile : orgSubProfiles) {
            HashMap<String, PlacementHub> currentHubs =
               new HashMap<String, PlacementHub>();
            SubProfile simplifiedSubProfile = null;
            // A URISyntaxException aborts only this subprofile: simplifiedSubProfile stays null,
            // so it is dropped and the loop continues with the next one.
            try {
               simplifiedSubProfile =
                  processSubProfile(hubsToSearch, orgSubProfile, currentHubs);
            } catch (URISyntaxException e) {
               if (_logger.isDebugEnabled()) {
                  _logger.error("Invalid URI for : " + orgSubProfile.getName());
               }
            }
            if (simplifiedSubProfile != null) {
               if (simplifiedSubProfile.getCapability().length > 0) {
                  processedSubProfiles.add(simplifiedSubProfile);
               } else {
                  boolean withCandidates =
                     (simplifiedSubProfile instanceof SubProfileWithCandidates);
                  if (withCandidates) {
                     hubs =
                        PBMUtil
                           .combineSelection(true, hubs, currentHubs);
                  } else {
                     if (_logger.isDebugEnabled()) {
                        _logger.debug("Remove unsatisfiable tag only subprofile: "
                              + orgSubProfile.getName());
                     }
                  }
               }
            }
         }
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug("processCapabilityConstraints found "
               + hubs.size() + " datastores");
      }
      return hubs;
   }

   /**
    * Strips the tag capabilities from originalSubProfile in place and returns one of three things.
    * It returns the subprofile wrapped with the matched hubs as candidates when at least one hub
    * carries every tag, and null when it had tags but no hub carries them all. It returns the
    * subprofile itself when it had no tag capabilities or no capabilities at all. For example,
    * tags A and B matching hubs {ds1, ds2} and {ds2} leave {ds2}.
    */
   private SubProfile processSubProfile(
         CompatibilityResult[] hubsToSearch, SubProfile originalSubProfile,
         HashMap<String, PlacementHub> solutions) throws URISyntaxException {
      assert solutions != null;
      if (_logger.isDebugEnabled()) {
         _logger.debug("Processing subprofiles: "
               + originalSubProfile.getName());
      }
      CapabilityInstance[] abilities = originalSubProfile.getCapability();
      if (abilities == null || abilities.length == 0) {
         _logger.warn("SubProfile "
               + originalSubProfile.getName()
               + " has no capbility instance to process.");
         return originalSubProfile;
      }
      HashMap<String, PlacementHub> hubs = null;
      boolean foundTagInstance = false;
      List<CapabilityInstance> remainingAbilities =
         new ArrayList<CapabilityInstance>();
      for (CapabilityInstance ability : abilities) {
         if (ability.getId().getNamespace().equals(TAG_PROVIDER_NS)) {
            foundTagInstance = true;
            hubs =
               PBMUtil.combineSelection(false, hubs,
                  processTag(hubsToSearch, ability, originalSubProfile.getName()));
            // Once the running set is empty no later tag can add a hub, so the remaining lookups
            // are skipped. Non-tag capabilities after this point are not copied, which affects
            // only a subprofile that the null return below drops.
            if (hubs.size() == 0) {
               break;
            }
         } else {
            remainingAbilities.add(ability);
         }
      }
      // The original is changed in place, so the caller sees the stripped capability list even
      // when null is returned.
      originalSubProfile.setCapability(remainingAbilities
            .toArray(new CapabilityInstance[remainingAbilities.size()]));
      if (hubs != null && hubs.size() > 0) {
         // Hubs become final placements only when tags were the whole request; with other
         // capabilities left, they travel only as candidates for later processors to check.
         if (remainingAbilities.size() == 0) {
            solutions.putAll(hubs);
            if (_logger.isDebugEnabled()) {
               _logger.debug("Adding " + hubs.size() + " solutions");
            }
         }

         SubProfileWithCandidates result =
            PBMUtil.addCandidatesToSubProfile(hubs,
               originalSubProfile);
         if (_logger.isDebugEnabled()) {
            _logger.debug("processSubProfile found " + hubs.size()
                  + " datastores");
         }
         return result;
      } else if (foundTagInstance) {
         if (_logger.isDebugEnabled()) {
            _logger.debug("Skip subprofiles "
                  + originalSubProfile.getName() + " as tags do not match.");
         }
         return null;
      } else {
         return originalSubProfile;
      }
   }

   /**
    * Checks every hub in the search list, not only those still in the running set, and collects a
    * new PlacementHub with the same type and id for each hub whose tags PBMUtil.matchingTag
    * accepts. Null tag information never matches. Results are keyed by hub id, so repeated ids
    * collapse into one entry. A malformed URI for any hub aborts the whole tag with
    * URISyntaxException.
    */
   private HashMap<String, PlacementHub> processTag(
         CompatibilityResult[] hubsToSearch, CapabilityInstance tagInstance,
         String subProfileName) throws URISyntaxException {
      if (_logger.isDebugEnabled()) {
         _logger.debug("Processing tag capability instance.");
      }
      HashMap<String, PlacementHub> results =
         new HashMap<String, PlacementHub>();
      for (CompatibilityResult result : hubsToSearch) {
         PlacementHub tmpPhub = result.getHub();
         TagInformation[] tagInfomations =
            _tagService.getAssociatedTags(createURI(tmpPhub));
         if (tagInfomations != null &&
             PBMUtil.matchingTag(tagInstance, tagInfomations,
                result)) {
            if (_logger.isDebugEnabled()) {
               _logger.debug("Found matching hub in tag processing for subprofiel "
                     + subProfileName + " : " + tmpPhub);
            }
            results.put(tmpPhub.getHubId(), new PlacementHub(tmpPhub
                  .getHubType(), tmpPhub.getHubId()));
         }
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug("processTag found " + results.size() + " datastores");
      }
      return results;
   }

   /**
    * Builds an opaque URN from the hub type, the hub id and the value of
    * SpsConfiguration.getVcGuid(): type T, id D and value G give urn:vmomi:T:D:G. A character that
    * java.net.URI rejects, such as a space in the id, raises URISyntaxException.
    */
   public URI createURI(PlacementHub aHub) throws URISyntaxException {
      String s = String.format("urn:vmomi:%s:%s:%s", aHub.getHubType(), aHub
            .getHubId(), SpsConfiguration.getVcGuid());
      return new URI(s);
   }
}
