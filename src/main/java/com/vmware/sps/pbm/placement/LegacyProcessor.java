/*
 * Resolves "SystemLabel" capabilities in storage profiles into the datastores that carry the
 * label, for both placement and matching requests. Each SystemLabel capability is looked up by
 * label name through the inventory service. The resulting server object is asked for its
 * datastores, which are kept only if they are among the hubs being searched, keyed by hub id. Hubs
 * that are not selected get a PropertyMismatchFault added to their compatibility result. Processed
 * capabilities are removed from their sub-profiles, and sub-profiles or requirements with nothing
 * left are dropped, so later processors see only what remains. Both setters must be called before
 * either process method handles a profile with a system label.
 */
package com.vmware.sps.pbm.placement;

import com.vmware.sps.InventoryService;
import com.vmware.sps.datastore.StorageCapabilityInfo;
import com.vmware.sps.datastore.SystemLabelCapabilityImpl;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.pbm.util.CompatibilityResultUtil;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.fault.PropertyMismatchFault;
import com.vmware.vim.binding.pbm.placement.CapabilityConstraintsRequirement;
import com.vmware.vim.binding.pbm.placement.CapacityRequirement;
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
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Processor for capabilities that specified using legacy approach.
 *
 */

public class LegacyProcessor implements PlacementProcessor {

   // Used to keep track of log messages.
   private static Log _logger = LogFactory.getLog(LegacyProcessor.class);

   /**
    * Turns a label name into capability info whose moId points at the server-side label object.
    */
   private InventoryService _inventoryService;

   /**
    * Looks up the managed object for a label's moId. The object must be a
    * SystemLabelCapabilityImpl for any datastore to be selected.
    */
   private AdapterServer _adapterServer;

   public void setInventoryService(InventoryService inventoryService) {
      _inventoryService = inventoryService;
   }

   public void setAdapterServer(AdapterServer adapterServer) {
      _adapterServer = adapterServer;
   }

   /**
    * Each subject's selected hubs become one PlacementSolution with one assignment per hub. The
    * requirement is removed from the context once nothing in it is left to process. For example, a
    * subject whose only requirement was a constraints requirement made up entirely of system-label
    * sub-profiles ends with zero requirements and is removed.
    */
   @Override
   public void process(PlacementContext ctx) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("LegacyProcessor processing...");
      }
      CompatibilityResult[] pbmDatastores = ctx.getHubsToSearch();
      List<SubjectRequirement> suRequirements = ctx.getProcessedRequirements();
      List<PlacementSolution> solutions = new ArrayList<PlacementSolution>();
      // An explicit iterator is used so iterator.remove can drop requirements during the walk;
      // removing through the list inside a for-each would throw ConcurrentModificationException.
      for (Iterator<SubjectRequirement> iterator = suRequirements.iterator(); iterator.hasNext();) {
         SubjectRequirement suRequirement = iterator.next();
         // Processing system label requirement
         HashMap<String, PlacementHub> selectedHubs = processSubjectRequirement(pbmDatastores,
                  suRequirement);
         // Add the matching candidates to the solutions.
         SubjectAssignment[] assignments = new SubjectAssignment[selectedHubs.size()];
         int index = 0;
         for (Map.Entry<String, PlacementHub> entry : selectedHubs.entrySet()) {
            assignments[index++] = new SubjectAssignment(suRequirement.getSubject(),
                     entry.getValue());
         }
         // A subject with no matching datastore adds no solution at all, rather than one with no
         // assignments.
         if (assignments.length > 0) {
            solutions.add(new PlacementSolution(assignments, null));
         }
         // Remove processed requirement
         if (suRequirement.getRequirement().length == 0) {
            iterator.remove();
         }
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug("LegacyProcessor found " + solutions.size() + " solutions");
      }
      ctx.addSolutions(solutions);
   }

   /**
    * If there are no constraints or no sub-profiles, the method returns early and leaves the
    * context unchanged. Otherwise the matching hubs are added, and the constraints are rewritten
    * to hold only sub-profiles that contained no system label.
    */
   @Override
   public void process(MatchingContext ctx) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("TagProcessor processing matching request...");
      }
      CompatibilityResult[] pbmDatastores = ctx.getCompatibilityResults();
      SubProfileCapabilityConstraints constraints = ctx.getCapabilityConstraints();
      if (constraints == null) {
         _logger.warn("No constraints specified.");
         return;
      }
      SubProfile[] subProfiles = constraints.getSubProfiles();
      if (subProfiles == null || subProfiles.length == 0) {
         _logger.warn("No subprofile to process.");
         return;
      }
      List<SubProfile> outSubProfiles = new ArrayList<SubProfile>();
      HashMap<String, PlacementHub> selectedHubs = processCapabilityConstraints(constraints,
               pbmDatastores, outSubProfiles);
      if (_logger.isDebugEnabled()) {
         _logger.debug("TagProcessor matching found " + selectedHubs.size() + " matching hubs");
      }
      ctx.addMatchingHubs(selectedHubs);
      // Sub-profiles that were handled, including unsatisfiable ones, are gone from the
      // constraints after this line, so they are not matched again.
      constraints.setSubProfiles(outSubProfiles.toArray(new SubProfile[outSubProfiles.size()]));
   }

   /**
    * Process the subject requirement for system label.
    * 
    * @param compatibilityResults
    * @param suRequirement
    */
   private HashMap<String, PlacementHub> processSubjectRequirement(
            CompatibilityResult[] compatibilityResults,
            SubjectRequirement suRequirement) {
      PlacementSubject subject = suRequirement.getSubject();
      Requirement[] requirements = suRequirement.getRequirement();
      // An empty or missing requirement list throws InvalidArgument. It is not caught in this
      // class, so it ends the whole placement call.
      if (requirements == null || requirements.length == 0) {
         _logger.error("Invalid requirements: " + subject);
         throw new InvalidArgument("requirement");
      }
      List<Requirement> outRequirements = new ArrayList<Requirement>();
      // Stays null until a constraints requirement has been combined. With only capacity
      // requirements it remains null, and an empty map is returned at the end.
      HashMap<String, PlacementHub> selectedHubs = null;
      for (Requirement requirement : requirements) {
         HashMap<String, PlacementHub> currentSelectedHubs = new HashMap<String, PlacementHub>();
         if (requirement instanceof CapabilityConstraintsRequirement) {
            CapabilityConstraintsRequirement constraintsRequirement =
                     (CapabilityConstraintsRequirement)requirement;
            currentSelectedHubs = processCapabilityConstraintsRequirement(subject,
                     compatibilityResults, constraintsRequirement);
            // Keep requirement that still has sub-profiles left after
            // processing.
            SubProfile[] subProfiles =
                     PBMUtil.extractSubProfiles(constraintsRequirement);
            if (subProfiles != null && subProfiles.length > 0) {
               outRequirements.add(requirement);
            }
         }
         else if (requirement instanceof CapacityRequirement) {
            // Capacity requirements are kept as they are. The continue skips the combine step, so
            // they never narrow the selection.
            outRequirements.add(requirement);
            continue;
         }
         else {
            // Any requirement type other than capability constraints or capacity aborts the call.
            _logger.error("Invalid requirement type: " + requirement);
            throw new InvalidArgument("requirement");
         }
         // For multiple requirements, them must be AND relationship. An empty selection stays
         // empty, but the remaining requirements are still visited and kept in outRequirements.
         selectedHubs =
                  PBMUtil.combineSelection(false, selectedHubs, currentSelectedHubs);
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug("processSubjectRequirement found "
                  + (selectedHubs == null ? 0 : selectedHubs.size()) +
                  " datastores");
      }
      requirements = outRequirements.toArray(new Requirement[outRequirements.size()]);
      // The subject's requirements are replaced in place. The caller then uses the new length to
      // decide whether to remove the subject's requirement.
      suRequirement.setRequirement(requirements);
      // Null means no constraints requirement was seen, and it is reported as an empty selection.
      return selectedHubs == null ? new HashMap<String, PlacementHub>() : selectedHubs;
   }

   /**
    * Process capability constraint requirement and will remove subprofiles that
    * have been processed.
    * 
    * @param subject
    * @param compatibilityResults
    * @param constraintsReq
    */
   private HashMap<String, PlacementHub> processCapabilityConstraintsRequirement(
            PlacementSubject subject,
            CompatibilityResult[] compatibilityResults,
            CapabilityConstraintsRequirement constraintsReq) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("processCapabilityConstraintsRequirement processing... ");
      }
      HashMap<String, PlacementHub> selectedHubs = new HashMap<String, PlacementHub>();
      List<SubProfile> outSubProfiles = new ArrayList<SubProfile>();
      // Extract system label requirement.
      CapabilityConstraints constraints = constraintsReq.getConstraints();
      // The selection is accumulated into outSubProfiles, which collects the sub-profiles without
      // a system label. These become the requirement's new constraints below.
      selectedHubs = processCapabilityConstraints(constraints,
               compatibilityResults, outSubProfiles);
      if (_logger.isDebugEnabled()) {
         _logger.debug("processCapabilityConstraintsRequirement found " + selectedHubs.size() +
                  " datastores");
      }
      SubProfile[] remainingSubProfiles = outSubProfiles.toArray(new SubProfile[0]);
      // Whatever the original constraints class was, it is replaced by a
      // SubProfileCapabilityConstraints holding only the sub-profiles that remain; the list may be
      // empty.
      constraintsReq.setConstraints(new SubProfileCapabilityConstraints(remainingSubProfiles));
      return selectedHubs;

   }

   /**
    * Process capability constraints and will remove subprofiles that have
    * been processed.
    * 
    * @param cpbConstraints
    * @param compatibilityResults
    * @param outSubProfiles
    */
   private HashMap<String, PlacementHub> processCapabilityConstraints(
            CapabilityConstraints cpbConstraints,
            CompatibilityResult[] compatibilityResults, List<SubProfile> outSubProfiles) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("processCapabilityConstraints processing... ");
      }
      HashMap<String, PlacementHub> selectedHubs = new HashMap<String, PlacementHub>();
      // Constraints without sub-profiles select nothing and leave outSubProfiles unchanged.
      SubProfile[] subProfiles = PBMUtil.extractSubProfiles(cpbConstraints);
      if (subProfiles != null && subProfiles.length > 0) {
         for (SubProfile subProfile : subProfiles) {
            HashMap<String, PlacementHub> currentSelectedHubs = new HashMap<String, PlacementHub>();
            // processSubProfile returns false if the subProfile has no system
            // label and should be kept in SubProfileCapabilityConstraints.
            if (!processSubProfile(compatibilityResults, subProfile,
                     currentSelectedHubs)) {
               // Keep sub-profiles to do datastore matching later.
               outSubProfiles.add(subProfile);
            } else {
               // An unsatisfiable sub-profile adds no hubs and is not kept, so it disappears from
               // the remaining constraints.
               if (currentSelectedHubs.size() == 0) {
                  // Remove the subprofile.
                  if (_logger.isDebugEnabled()) {
                     _logger.debug("Remove unsatisfiable legacy subprofile: " +
                              subProfile.getName());
                  }
                  continue;
               } else {
                  // Remove sub-profiles that has been processed.
                  if (subProfile instanceof SubProfileWithCandidates) {
                     SubProfileWithCandidates p = (SubProfileWithCandidates)subProfile;
                     // When the sub-profile already carries candidate hubs, the label's selection
                     // is narrowed with the AND mode (false) to those candidates. If none overlap,
                     // this sub-profile adds nothing.
                     currentSelectedHubs = PBMUtil.combineSelection(false,
                              currentSelectedHubs, p.getCandidateHubs());
                  }
                  // Selections from different sub-profiles are merged with the flag set to true,
                  // not with the AND mode used for requirements and candidates.
                  selectedHubs = PBMUtil.combineSelection(true, selectedHubs, currentSelectedHubs);
               }
            }
         }
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug("processCapabilityConstraints found " + selectedHubs.size() +
                  " datastores");
      }
      return selectedHubs;
   }

   /**
    * Process system label capability in a sub-profile.
    * 
    * @param compatibilityResults
    * @param aSubProfile
    * @param selectedHubs
    */
   private boolean processSubProfile(
            CompatibilityResult[] compatibilityResults,
            SubProfile aSubProfile,
            HashMap<String, PlacementHub> selectedHubs) {
      assert (selectedHubs != null);
      if (_logger.isDebugEnabled()) {
         _logger.debug("Processing subprofiles: " + aSubProfile.getName());
      }
      CapabilityInstance[] capabilityInstances = aSubProfile.getCapability();
      // A sub-profile without capabilities returns false, so it is kept unchanged as one without a
      // system label.
      if (capabilityInstances == null || capabilityInstances.length == 0) {
         _logger.warn("SubProfile " + aSubProfile.getName()
                  + " has no capbility instance to process.");
         return false;
      }
      boolean outSubProfile = false;
      // Null until the first SystemLabel is seen. Several labels in one sub-profile are combined
      // in AND mode.
      HashMap<String, PlacementHub> allSelectedHubs = null;
      List<CapabilityInstance> outCapabilityInstances = new ArrayList<CapabilityInstance>();
      for (CapabilityInstance aCapability : capabilityInstances) {
         if (aCapability.getId().getId().equals("SystemLabel")) {
            outSubProfile = true;
            HashMap<String, PlacementHub> selectedHubsForSystemLabel = processSystemLabel(
                     compatibilityResults, aCapability);
            allSelectedHubs = PBMUtil.combineSelection(false, allSelectedHubs,
                     selectedHubsForSystemLabel);
            // Once the selection is empty, the remaining capabilities are neither processed nor
            // copied, so setCapability truncates the list. The caller then drops this sub-profile
            // as unsatisfiable in any case.
            if (allSelectedHubs.size() == 0) {
               break;
            }
         } else {
            outCapabilityInstances.add(aCapability);
         }
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug("processSubProfile found " + selectedHubs.size() +
                  " datastores");
      }
      // Remove processed Capabilities.
      aSubProfile
               .setCapability(outCapabilityInstances
                        .toArray(new CapabilityInstance[outCapabilityInstances.size()]));
      // Results go out through the caller's map because the return value reports only whether a
      // system label was present.
      if (allSelectedHubs != null) {
         selectedHubs.putAll(allSelectedHubs);
      }
      // True as soon as one SystemLabel capability was found, even if it selected nothing. The
      // caller uses this to tell a dropped sub-profile from a kept one.
      return outSubProfile;
   }

   /**
    * Given a system label capability instance, return matching pbm datastores.
    * 
    * @param compatibilityResults
    * @param capabilityInstance
    */
   private HashMap<String, PlacementHub> processSystemLabel(
            CompatibilityResult[] compatibilityResults,
            CapabilityInstance capabilityInstance) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("Processing legacy system label." + capabilityInstance);
      }
      HashMap<String, PlacementHub> selectedHubs =
               new HashMap<String, PlacementHub>();
      ConstraintInstance[] constraintInstances =
               capabilityInstance.getConstraint();
      // A label needs exactly one constraint with exactly one property, whose value is the label
      // name. Any other shape only logs a warning and returns an empty selection without adding
      // faults.
      if (constraintInstances != null && constraintInstances.length == 1) {
         PropertyInstance[] propertyInstances =
                  constraintInstances[0].getPropertyInstance();
         if (propertyInstances != null && propertyInstances.length == 1) {
            PropertyInstance pI = propertyInstances[0];
            // The property value is cast to String as the label name.
            String systemLabel = (String)pI.getValue();
            try {
               StorageCapabilityInfo storageCapabilityInfo = _inventoryService
                        .querySystemCapability(systemLabel);
               if (storageCapabilityInfo == null) {
                  _logger.warn("System label \"" + systemLabel
                           + "\" does not exist.");
                  // Returning here leaves the method before the fault loop, so an unknown label
                  // selects nothing and adds no mismatch faults. The same holds for the next two
                  // early returns.
                  return selectedHubs;
               }
               String moId = storageCapabilityInfo.getMoId();
               ManagedObject obj = _adapterServer.lookupManagedObject(moId);
               if (obj == null) {
                  _logger.warn("Can not find capability object: " + moId);
                  return selectedHubs;
               }
               if (!(obj instanceof SystemLabelCapabilityImpl)) {
                  _logger.warn("Can not find server object for system label : " + moId);
                  return selectedHubs;
               }
               SystemLabelCapabilityImpl systemLabelObj =
                        (SystemLabelCapabilityImpl)obj;
               // queryDatastore completes the future, and get() blocks until the label's datastore
               // list arrives.
               Future<ManagedObjectReference[]> datastoresFuture = (Future<ManagedObjectReference[]>)new ClientFutureImpl();
               systemLabelObj.queryDatastore(datastoresFuture);
               ManagedObjectReference[] datastores = datastoresFuture.get();
               for (ManagedObjectReference datastore : datastores) {
                  if (_logger.isDebugEnabled()) {
                     _logger.debug("Found matching datastore: " + datastore +
                              " for system label " + systemLabelObj.getLabel());
                  }
                  // Find matching pbm datastores.
                  for (CompatibilityResult pbmDatastore : compatibilityResults) {
                     PlacementHub hub = pbmDatastore.getHub();
                     if (hub.getHubId().equals(
                              datastore.getValue())
                              && hub.getHubType().equals(datastore.getType())) {
                        if (!selectedHubs.containsKey(datastore.getValue())) {
                           // Create hub object.
                           hub = new PlacementHub(datastore.getType(), datastore.getValue());
                           selectedHubs.put(datastore.getValue(), hub);
                        }
                        // Stops at the first matching hub because one hub per datastore is enough.
                        break;
                     }
                  }
               }
            }
            catch (QsQueryException e) {
               _logger.error(
                        "Fail to fetch system label information: " + systemLabel, e);
            }
            catch (InterruptedException e) {
               _logger.error(
                        "Fail to fetch system label information: " + systemLabel, e);
               // Restores the interrupt flag that get() cleared, so code further up can still see
               // the interruption.
               Thread.currentThread().interrupt();
            }
            catch (ExecutionException e) {
               _logger.error(
                        "Fail to fetch system label information: " + systemLabel, e);
            }
            if (_logger.isDebugEnabled()) {
               _logger.debug("processSystemLabel found " + selectedHubs.size() +
                        " datastores");
            }
            // Hubs are checked by id only. For example, with hubs ds-1 and ds-2 and a label
            // holding only ds-1, ds-2 gets a PropertyMismatchFault naming this capability and its
            // property.
            for (CompatibilityResult pbmDatastore : compatibilityResults) {
               // If the datastore is not selected, add
               // PropertyMismatchFault.
               if (selectedHubs.get(pbmDatastore.getHub().getHubId()) == null) {
                  PropertyMismatchFault fault =
                           new PropertyMismatchFault(pbmDatastore.getHub(),
                                    capabilityInstance.getId(), pI);
                  fault.setMessage("Datastore does not satisfy compatibility since" +
                           "it does not match the system label " + systemLabel +
                           " in virtual machine profile.");
                  // Adds a localized message built from the given message key, with the label name
                  // as its single argument.
                  PBMUtil.populatePBMFaultMessage(fault,
                           "SystemLabelPropertyMismatchFault.locale",
                           new String[] { systemLabel });
                  CompatibilityResultUtil.appendCompatibilityFaults(
                           pbmDatastore, new MethodFault[] { fault }, true);
               }
            }

         } else {
            _logger.warn("System label: Expecting only one (but found " +
                  (propertyInstances == null ? 0 : propertyInstances.length) +
                  ") properties. CapabilityInstance :" +
                  capabilityInstance);
         }
      } else {
         _logger.warn("System label: Expecting only one (but found " +
               (constraintInstances == null ? 0 : constraintInstances.length) +
               ") constraints.  " +
               "CapabilityInstance :" + capabilityInstance);
      }
      return selectedHubs;
   }
}
