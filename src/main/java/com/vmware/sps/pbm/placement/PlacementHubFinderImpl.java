/*
 * Answers storage placement queries by running a configured chain of PlacementProcessor objects
 * over a shared context. findHubs and findHubsWithSpec build a PlacementContext from subject
 * requirements, and processors run in array order until no requirements remain. findMatchingHub
 * and findMatchingHubWithSpec go through findMatchingHubInt, which sends datastore hubs to
 * findMatchingDatastore and storage pod hubs to findMatchingPod. A pod is judged from the
 * datastore results of its members. Results and faults are delivered through the supplied Future,
 * though some invalid-argument cases are thrown directly instead.
 */
package com.vmware.sps.pbm.placement;

import com.vmware.pbm.util.PBMUtils;
import com.vmware.sps.InventoryService;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.pbm.PBMService;
import com.vmware.sps.pbm.util.CompatibilityResultUtil;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.util.CommonVpxType;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.CapabilityConstraintsRequirement;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.placement.PlacementHubFinder;
import com.vmware.vim.binding.pbm.placement.PlacementSolution;
import com.vmware.vim.binding.pbm.placement.PlacementSubject;
import com.vmware.vim.binding.pbm.placement.Requirement;
import com.vmware.vim.binding.pbm.placement.SubjectRequirement;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.core.Future;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An utility class for computing right datastores for storage placement.
 */
public class PlacementHubFinderImpl implements PlacementHubFinder{
   /**
    * One static logger is shared by all instances; most debug output is guarded by isDebugEnabled
    * so that messages are only built when debug logging is on.
    */
   private static Log _logger = LogFactory.getLog(PlacementHubFinderImpl.class);
   private PBMService _pbmService;
   private InventoryService _inventoryService;
   /**
    * Both pipelines iterate this array in index order, so the order it is set in is the order
    * processors see each context.
    */
   private PlacementProcessor[] _processors;
   public static final String COMMON_NAMESPACE = "com.vmware.pbm.commons";

   /**
    * A setter for PBM service implementation
    */
   public void setPbmService(PBMService pbmservice) {
      this._pbmService = pbmservice;
   }
   
   /**
    * A setter for Inventory service implementation
    */
   public void setInventoryService(InventoryService inventoryservice) {
      this._inventoryService = inventoryservice;
   }

   /**
    * A setter for Placement processor impl
    */
   public void setProcessors(PlacementProcessor[] processors) {
      // Must be set before findHubs or any matching call, since both processor loops iterate the
      // array directly without a null check.
      this._processors = processors;
   }
   
   @Override
   public ManagedObjectReference _getRef() {
	   // A new reference with the same fixed type and value is built on every call, so callers get
	   // equal but distinct objects.
	   ManagedObjectReference mor = new ManagedObjectReference();
	   mor.setValue("SPBM PlacementFinderHub");
	   mor.setType("PlacementHubFinder");
	   return mor;
   }
	   
   /**
    * Results go into _returnval, never a return value; a PBMFault from any processor is stored on
    * the future and ends the call.
    */
   public void findHubs(PlacementHub[] hubsToSearch,
         SubjectRequirement[] requirements,
         Future<PlacementSolution[]> _returnval) {
	   if(_logger.isDebugEnabled()) {
	   	_logger.debug("findHubs invoked with "
	   	      + (hubsToSearch == null ? 0 : hubsToSearch.length)
	   	      + " hubs and " + (requirements == null ? 0 : requirements.length)
	   	      + " requirements.");
		}

      // An invalid argument is reported by setting it on the future and returning, not by
      // throwing, so the caller must check the future.
      if(hubsToSearch == null || hubsToSearch.length == 0) {
         _logger.error("Invalid placement hubs.");
         _returnval.setException(new InvalidArgument("hubsToSearch"));
         return;
      }

      // The context holds all requirements; processors consume them and add solutions that are
      // read back after the loop.
      PlacementContext context = new PlacementContext(_inventoryService,
            _pbmService, hubsToSearch, requirements);

      try {
         for(PlacementProcessor processor : _processors) {
         	// The check runs before each processor, so one that clears the last requirement ends
         	// the pipeline: with three processors, if the second empties the list the third is
         	// never called.
         	if (context.getProcessedRequirements() == null
         	      || context.getProcessedRequirements().size() == 0) {
         		if(_logger.isDebugEnabled()) {
         		   _logger.debug("No more requirements to process");
         		}
         		break;
         	}
         	
         	processor.process(context);
         }
      } catch (PBMFault e) {
         _logger.error("findHubs failed: " + e);
         _returnval.setException(e);
         return;
      }

      // Fill out the result
      List<PlacementSolution> solutions =  context.getSolutions();
      int size = (solutions == null) ? 0 : solutions.size();
      if(_logger.isDebugEnabled()) {
      	_logger.debug("findHubs found " + size + " solutions.");
         
         for(PlacementSolution solution : solutions) {
            _logger.debug(PBMUtil.serializeObject(solution));
         }
      }

      // An empty or missing solution list completes the future through its no-argument set rather
      // than with an empty array.
      if (size == 0) {
         _returnval.set();
      } else {
         _returnval.set(solutions
               .toArray(new PlacementSolution[solutions.size()]));
      }
   }

   /**
    * No profile is created from the spec; only its constraints are used, wrapped as one mandatory
    * requirement for the single entity, and then handled by findHubs.
    */
   public void findHubsWithSpec(PlacementHub[] hubsToSearch,
         PlacementSubject entity,
         CapabilityBasedProfileCreateSpec profileToBeCreated,
         Future<PlacementSolution[]> _returnval) {
      if(_logger.isDebugEnabled()) {
         _logger.debug("findHubs with creation spec invoked with "
               + (hubsToSearch == null ? 0 : hubsToSearch.length)
               + " hubs with spec" + profileToBeCreated);
      }
      
      Requirement[] requirements = new Requirement[1];
      requirements[0] = new CapabilityConstraintsRequirement(
            "CapabilityConstraints",
            true, // mandatory
            profileToBeCreated.getConstraints());
      
      SubjectRequirement req = new SubjectRequirement(entity, requirements);
      SubjectRequirement[] mySreqs = { req };
      findHubs(hubsToSearch, mySreqs, _returnval);      
   }

   public void findMatchingHubWithSpec(PlacementHub[] hubsToSearch,
         CapabilityBasedProfileCreateSpec profileToBeCreated,
         Future<CompatibilityResult[]> _returnval) {
      if(_logger.isDebugEnabled()) {
         _logger.debug("findMatchingHubWithSpec invoked with "
               + (hubsToSearch == null ? 0 : hubsToSearch.length)
               + " hubs with spec" + profileToBeCreated);
      }
      
      // The spec's constraints go straight to findMatchingHubInt; if they are not
      // SubProfileCapabilityConstraints, findMatchingDatastore throws InvalidArgument.
      findMatchingHubInt(hubsToSearch, profileToBeCreated.getConstraints(), _returnval);
   }
   
   public void findMatchingHub(PlacementHub[] hubsToSearch, ProfileId profile,
         Future<CompatibilityResult[]> _returnval) {
	   if(_logger.isDebugEnabled()){
		   int count = (hubsToSearch == null) ? 0 : hubsToSearch.length;
		   _logger.debug("findMatchingHub invoked with " + count + " hubs");
		}

      // The stored profile is resolved first; a missing profile is thrown to the caller rather
      // than set on the future, unlike findHubs.
      CapabilityBasedProfile p = PBMUtil.getProfile(_pbmService, profile);
      if (p == null) {
         _logger.error("Profile with id "+ profile
               + " does not exist.");
         throw new InvalidArgument("profile " + profile.getUniqueId());
      }
      findMatchingHubInt(hubsToSearch, p.getConstraints(), _returnval);
   }
   
   /**
    * Only the first hub's type picks the branch, so a mixed array is handled as if every hub had
    * that type. An empty or null array instead matches every datastore and every storage pod in
    * the inventory.
    */
   private void findMatchingHubInt(PlacementHub[] hubsToSearch,
         CapabilityConstraints constraints,
         Future<CompatibilityResult[]> _returnval) {
	   if(hubsToSearch != null && hubsToSearch.length > 0) {
		   String hubType = hubsToSearch[0].getHubType();
		   // The type comparison ignores case, so "datastore" and "Datastore" take the same
		   // branch.
		   if(hubType.equalsIgnoreCase(CommonVpxType.DATASTORE_TYPE)){
			   CompatibilityResult[] results = findMatchingDatastore(hubsToSearch,
			         constraints);
			   _returnval.set(results);
		   }else if(hubType.equalsIgnoreCase(CommonVpxType.STORAGEPOD_TYPE)){
			   CompatibilityResult[] podresults = findMatchingPod(hubsToSearch,
			         constraints);
			   _returnval.set(podresults);
		   }else{
			   _logger.warn("Invalid hub type: " + hubType);
			   // Thrown, not set on the future, so the caller sees this as an exception from the
			   // call itself.
			   throw new InvalidArgument("Invalid hub type");
		   }
	   } else {
	      List<CompatibilityResult> results = new ArrayList<CompatibilityResult>();
	      if(_logger.isDebugEnabled()) {
	         _logger.debug("Fetching all pods and datastores.");
	      }
	      // no hubs passed in. get all pods and datastores.
	      ManagedObjectReference[] dss = _inventoryService.getAllDatastore();
	      if(dss != null && dss.length > 0) {
	         // Inventory references are turned into hubs so that the same datastore matcher
	         // handles them.
	         CompatibilityResult[] dsResults = findMatchingDatastore(
	               convertMORToHub(dss), constraints);
	         results.addAll(Arrays.asList(dsResults));
	      } 
	      ManagedObjectReference pods[] = _inventoryService.getAllStoragePod();
	      if(pods != null && pods.length > 0) {
	         CompatibilityResult[] podResults = findMatchingPod(
	               convertMORToHub(pods), constraints);
	         results.addAll(Arrays.asList(podResults));
	      }
	      
	      // Datastore results come first and pod results follow; if the inventory has neither, an
	      // empty array is set.
	      _returnval.set(results.toArray(new CompatibilityResult[results.size()]));
	   }      
   }

   /**
    * Copies each reference's value into the hub id and its type into the hub type, the reverse of
    * the mapping findMatchingPod uses to rebuild pod references.
    */
   private PlacementHub[] convertMORToHub(ManagedObjectReference[] mors) {
      PlacementHub hubs[] = new PlacementHub[mors.length];
      for(int i = 0; i < mors.length; i++) {
         PlacementHub h = new PlacementHub();
         h.setHubId(mors[i].getValue());
         h.setHubType(mors[i].getType());
         hubs[i] = h;
      }

      return hubs;
   }

   /**
    * Expands each pod into its datastores, matches all of them in one findMatchingDatastore call,
    * and then judges every pod from its members' results. If no datastore matches at all, an empty
    * array is returned and no pod is reported.
    */
   private CompatibilityResult[] findMatchingPod(PlacementHub[] hubsToSearch,
         CapabilityConstraints constraints) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("Entering findMatchignPod");
      }

      List<PlacementHub> datastores = new ArrayList<PlacementHub>();
      Map<String, List<PlacementHub>> poddatastoreMap = new HashMap<String, List<PlacementHub>>();

      for (PlacementHub storagepodHub : hubsToSearch) {
         ManagedObjectReference podmor = new ManagedObjectReference();
         podmor.setType(storagepodHub.getHubType());
         podmor.setValue(storagepodHub.getHubId());
         // A failed datastore query is logged and that pod is skipped; it gets no entry in the
         // map, so no result is produced for it.
         try {
            ManagedObjectReference[] dsMors = _inventoryService
                  .queryDatastoresForPod(podmor);
            if (_logger.isDebugEnabled()) {
               _logger.debug(storagepodHub.getHubId() + " pod contains "
                     + (dsMors == null ? 0 : dsMors.length) + " datastores");
            }
            // A pod with no datastores is likewise left out of the map and gets no result.
            if (dsMors != null && dsMors.length > 0) {
               List<PlacementHub> hubs = new ArrayList<PlacementHub>();
               for (ManagedObjectReference m : dsMors) {
                  PlacementHub i = new PlacementHub();
                  i.setHubType(m.getType());
                  i.setHubId(m.getValue());
                  hubs.add(i);
               }
               // All pods' datastores are flattened into one list so the processors run once
               // rather than once per pod.
               datastores.addAll(hubs);
               poddatastoreMap.put(storagepodHub.getHubId(), hubs);
            }
         } catch (QsQueryException e) {
            _logger.error("Failed to retrieve datastores for pod " + podmor);
         }
      }

      // now match datastores
      CompatibilityResult[] dsResults = findMatchingDatastore(
            datastores.toArray(new PlacementHub[0]), constraints);
      PlacementHub[] matchingDatastores = PBMUtils.getMatchingHubs(dsResults);

      List<CompatibilityResult> result = new ArrayList<CompatibilityResult>();
      
      int count = 0;
      // Pods are judged only when at least one datastore matched.
      if (matchingDatastores != null && matchingDatastores.length > 0) {
         // A pod matches only if all of its datastores match; a matching pod
         // carries the warnings of its datastores, any other pod carries
         // their errors.
         Set<String> dstoreSet = new HashSet<String>();
         for (PlacementHub sdh : matchingDatastores) {
            dstoreSet.add(sdh.getHubId());
         }
         
         // Results are keyed by hub id; if a datastore appears in two pods, its later result
         // replaces the earlier one, and both pods read the same entry.
         Map<String, CompatibilityResult> datastoreresultMap = new HashMap<String, CompatibilityResult>();
         for (CompatibilityResult cr : dsResults) {
            datastoreresultMap.put(cr.getHub().getHubId(), cr);
         }
         for (Map.Entry<String, List<PlacementHub>> entry : poddatastoreMap
               .entrySet()) {
            String storagepod = entry.getKey();
            // Example: pod P holds datastores A and B; if A matches but B does not, the scan stops
            // at B and P is reported as non-matching.
            boolean matchingDatastoreFound = true;
            List<PlacementHub> ds = entry.getValue();
            for (PlacementHub storagepodDatastoreHubs : ds) {
               if (!dstoreSet.contains(storagepodDatastoreHubs.getHubId())) {
            	  if(_logger.isDebugEnabled()) {
 	            	 _logger.debug("Datastore " + storagepodDatastoreHubs.getHubId()
	            	            + " in pod " + storagepod + " is not matching.");
            	  }
                  matchingDatastoreFound = false;
                  break;
               }
            }

            if (matchingDatastoreFound) {
               if(_logger.isDebugEnabled()) {
                  _logger.debug("Adding matching pod " + storagepod);               
               }
               // if all datastores of a pods are matching, then pod is matching
               CompatibilityResult match = new CompatibilityResult(
                     new PlacementHub(CommonVpxType.STORAGEPOD_TYPE, storagepod),
                     null, null);
               for (PlacementHub sd : ds) {
                  CompatibilityResult cr = datastoreresultMap
                        .get(sd.getHubId());
                  // Only warnings are copied to a matching pod, and they are appended with the
                  // flag false.
                  if (cr != null && cr.getWarning() != null) {
                     CompatibilityResultUtil.appendCompatibilityFaults(match,
                           cr.getWarning(), false);
                  }
               }
               result.add(match);
               // Only matching pods are counted, although non-matching pods are also added to the
               // result.
               count++;
            } else {
               // pod contains at least one non-matching datastore. report the datastores' errors.
               CompatibilityResult match = new CompatibilityResult(
                     new PlacementHub(CommonVpxType.STORAGEPOD_TYPE, storagepod),
                     null, null);
               for (PlacementHub sd : ds) {
                  CompatibilityResult cr = datastoreresultMap
                        .get(sd.getHubId());
                  // Errors of the pod's datastores are appended with the flag true, so the pod
                  // result explains why it did not match.
                  if (cr != null && cr.getError() != null) {
                     CompatibilityResultUtil.appendCompatibilityFaults(match,
                           cr.getError(), true);
                  }
               }
               result.add(match);
            }
         }

      }

      if (_logger.isDebugEnabled()) {
         _logger.debug("findMatchingPod found " + count
               + " matching hubs.");
      }
      return result.toArray(new CompatibilityResult[0]);
   }

   /**
    * The type check runs before the empty-hub check, so wrong constraints throw even when no hubs
    * are given.
    */
   private CompatibilityResult[] findMatchingDatastore(
	   PlacementHub[] hubsToSearch, CapabilityConstraints constraints) {
	   if (_logger.isDebugEnabled()) {
		   _logger.debug("Entering findMatchignDatastore");
	   }
	   
	   if (!(constraints instanceof SubProfileCapabilityConstraints)) {
		   _logger.error("Invalid constrainsts");
		   throw new InvalidArgument();
	   }

	   if (hubsToSearch == null || hubsToSearch.length == 0) {
		   _logger.warn("No placement hubs specified");
		   return new CompatibilityResult[0];
	   }

	   SubProfileCapabilityConstraints subProfileCapabilityConstraints = (SubProfileCapabilityConstraints)constraints;
	   // New SubProfile objects hold the names, force-provision flags and capability references of
	   // the input, so the context can change its own sub-profile array without touching the
	   // caller's array. The capability objects themselves are shared.
	   SubProfileCapabilityConstraints copySubProfileCapabilityConstraints = new SubProfileCapabilityConstraints();
	   
	   // Copy the sub-profiles so the original constraints object is not modified.
	   SubProfileCapabilityConstraints.SubProfile[] subProfiles = subProfileCapabilityConstraints.getSubProfiles();
	   int size = (subProfiles != null) ? subProfiles.length : 0;
	   if(size > 0) {
		   SubProfileCapabilityConstraints.SubProfile[] copySubProfiles = new SubProfileCapabilityConstraints.SubProfile[size];
		   for(int count = 0; count < size; count++ ) {
			   copySubProfiles[count] = new SubProfileCapabilityConstraints.SubProfile();
			   copySubProfiles[count].setName(subProfiles[count].getName());
			   copySubProfiles[count].setForceProvision(subProfiles[count].getForceProvision());
			   copySubProfiles[count].setCapability(subProfiles[count].getCapability());
		   }
		   
		   copySubProfileCapabilityConstraints.setSubProfiles(copySubProfiles);
	   }
	   	   
	   MatchingContext context =  new MatchingContext(_inventoryService,
	         _pbmService, hubsToSearch, copySubProfileCapabilityConstraints);

	   // The pipeline stops once the context has no constraints or no sub-profiles left.
	   for (PlacementProcessor processor : _processors) {
		   if (context.getCapabilityConstraints() == null
				   || context.getCapabilityConstraints().getSubProfiles().length == 0) {
			   if (_logger.isDebugEnabled()) {
					_logger.debug("No more constraints to process");
			   }
		   		break;
		   }
		   processor.process(context);
	   }

	   PlacementHub[] matchingDatastores = context.getMatchingHubs();
	   if (_logger.isDebugEnabled()) {
		   _logger.debug("findMatchingDatastore found " + matchingDatastores.length
			   + " matching hubs.");
	   }

	   // Faults are updated on the context before the results are read, so the returned results
	   // include the faults recorded for each hub.
	   context.updateFaultsForHubs();
	   return context.getCompatibilityResults();
   }

}
