/*
 * Checks a storage-policy matching request and then rewrites the per-hub compatibility errors once
 * the matching hubs are known. The constructor turns the hubs into CompatibilityResult entries and
 * runs validate(), which throws InvalidArgument unless there is at least one hub and every hub is
 * of datastore type. validate() also swaps the capability constraints for a copy holding only the
 * subprofiles that pass validation. The caller then records matches through addMatchingHubs() and
 * the processor flag through setVasaProcessorUsed(). After that, updateFaultsForHubs() fills in
 * the errors, using both of those values.
 */
package com.vmware.sps.pbm.placement;

import com.vmware.sps.InventoryService;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.pbm.PBMService;
import com.vmware.sps.pbm.util.CompatibilityResultUtil;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.util.CommonVpxType;
import com.vmware.sps.util.DatastoreType;
import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.pbm.fault.CapabilityProfilePropertyMismatchFault;
import com.vmware.vim.binding.pbm.fault.CompatibilityCheckFault;
import com.vmware.vim.binding.pbm.fault.IncompatibleVendorSpecificRuleSet;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MatchingContext {
   private PBMService _pbmService;
   private InventoryService _inventoryService;

   private SubProfileCapabilityConstraints _capabilityConstraints;

   private CompatibilityResult[] compatibilityResults;
   /**
    * Keyed by hub id, since updateFaultsForHubs() looks matches up with getHub().getHubId(); stays
    * empty until addMatchingHubs() is called.
    */
   HashMap<String, PlacementHub> _matchingHubs;
   /**
    * Starts as false, so the rule-set fault in updateFaultsForHubs() is built only if the caller
    * sets it before that call.
    */
   private boolean isVasaProcessorUsed;
   private static final Log _logger = LogFactory.getLog(MatchingContext.class);

   MatchingContext(
      InventoryService inventoryService,
      PBMService pbmService,
      PlacementHub[] hubs,
      SubProfileCapabilityConstraints capabilityConstraints) {

      _inventoryService = inventoryService;
      _pbmService = pbmService;
      compatibilityResults = PBMUtil.getCompatibilityResult(hubs);
      _capabilityConstraints = capabilityConstraints;

      // validate() runs inside the constructor, so a bad request fails here with InvalidArgument
      // and no MatchingContext is returned.
      init();
   }

   private void init() {
      _matchingHubs = new HashMap<String, PlacementHub>();

      validate();
   }

   public SubProfileCapabilityConstraints getCapabilityConstraints() {
      return _capabilityConstraints;
   }

   /**
    * putAll means an id that is already present is replaced, so a hub matched twice is counted
    * once.
    */
   public void addMatchingHubs(HashMap<String, PlacementHub> matchingHubs) {
      _matchingHubs.putAll(matchingHubs);
   }

   /**
    * Built from HashMap values, so the order of the returned array does not follow the order of
    * the input hubs.
    */
   public PlacementHub[] getMatchingHubs() {
      return _matchingHubs.values().toArray(new PlacementHub[0]);
   }

   public CompatibilityResult[] getCompatibilityResults() {
      return this.compatibilityResults;
   }

   public void setVasaProcessorUsed(boolean isVasaProcessorUsed) {
      this.isVasaProcessorUsed = isVasaProcessorUsed;
   }

   private void validate() {
      if (_logger.isDebugEnabled()) {
         _logger.debug("Validating matching request...");
      }

      CompatibilityResult[] searchHubs = getCompatibilityResults();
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

      // getCapabilityConstraints() still returns the caller's constraints at this point; the field
      // is replaced just below.
      List<SubProfileCapabilityConstraints.SubProfile> validSubProfiles =
         PBMUtil.validateCapabilityConstraints(getCapabilityConstraints(), _inventoryService);
      // From here on getCapabilityConstraints() returns a new object holding only the subprofiles
      // in validSubProfiles, in the order that list gives them.
      _capabilityConstraints =
         new SubProfileCapabilityConstraints(validSubProfiles.toArray(
         new SubProfileCapabilityConstraints.SubProfile[validSubProfiles.size()]));
   }

   /**
    * Expects addMatchingHubs() and setVasaProcessorUsed() to have run first. Each hub is either
    * matched (found in _matchingHubs) or unmatched, and each case rewrites that hub's
    * CompatibilityResult in place.
    */
   public void updateFaultsForHubs() {
      for (CompatibilityResult searchHub : compatibilityResults) {
         if (_matchingHubs.get(searchHub.getHub().getHubId()) != null) {
            // hub was matched
            if (isObjectBasedContainer(searchHub.getHub().getHubId())) {
               // For object based containers, report a property mismatch fault
               // as an IncompatibleVendorSpecificRuleSet fault
               CapabilityProfilePropertyMismatchFault capFault = null;
               // Set together with capFault at the break below, so capFault is non-null whenever
               // this flag is true, and only the first mismatch fault in the list is used.
               boolean missingValueFault = false;
               if (searchHub.getError() != null) {
                  for (Exception fault : searchHub.getError()) {
                     if ((fault instanceof CapabilityProfilePropertyMismatchFault)) {
                        capFault = (CapabilityProfilePropertyMismatchFault)fault;
                        missingValueFault = true;
                        break;
                     }
                  }
               }
               // The rule-set fault is built only when both the processor flag and a property
               // mismatch are present; if either is missing, the hub just has its errors cleared
               // below.
               if (isVasaProcessorUsed && missingValueFault) {
                  IncompatibleVendorSpecificRuleSet ccFault = null;
                  try {
                     ccFault =
                        new IncompatibleVendorSpecificRuleSet(
                           searchHub.getHub(),
                           capFault.getCapabilityInstanceId(),
                           capFault.getRequirementPropertyInstance(),
                           capFault.getResourcePropertyInstance());

                     ExtendedElementDescription desc =
                        PBMUtil.getPropertySummary(_pbmService,
                           capFault.getCapabilityInstanceId(),
                           capFault.getRequirementPropertyInstance());

                     String propertyLabel = desc.getLabel();
                     // Five message arguments in order: property label, required value, capability
                     // id, label again, supported value; populatePBMFaultMessage gets them
                     // together with the locale key.
                     String[] propertyFormat =
                        {
                           propertyLabel,
                           capFault.getRequirementPropertyInstance().getValue().toString(),
                           capFault.getCapabilityInstanceId().getId(),
                           propertyLabel,
                           capFault.getResourcePropertyInstance().getValue().toString()
                        };

                     // An English text for the same fault, set on ccFault before the localized
                     // message is filled in.
                     StringBuffer strBuf = new StringBuffer();
                     strBuf.append("Datastore does not satisfy required property \"");
                     strBuf.append(propertyLabel);
                     strBuf.append("\" of value belonging to capability \"");
                     strBuf.append(capFault.getCapabilityInstanceId());
                     strBuf.append("\". The supported \"");
                     strBuf.append(propertyLabel);
                     strBuf.append("\" is of value ");
                     strBuf.append(capFault.getResourcePropertyInstance().getValue().toString());
                     strBuf.append("\".");
                     strBuf.append("However, the datastore matches other rule set. So, an empty profile blob will be sent during provisioning, if VSAN datastore selected.");
                     ccFault.setMessage(strBuf.toString());

                     PBMUtil.populatePBMFaultMessage(ccFault,
                        "IncompatibleVendorSpecificRuleSet.locale",
                        propertyFormat);

                     CompatibilityResultUtil.appendCompatibilityFaults(searchHub,
                        new MethodFault[]{ccFault},
                        false);
                  } catch (PBMFault ex) {
                     _logger.error("[updateFaultsForHubs] exception occured", ex);
                  }
               }
            }
            // Runs for every matched hub, after any append above, so each matched hub ends with a
            // null error array.
            searchHub.setError(null);
         } else {
            // An unmatched hub that already carries errors keeps them; the generic fault is added
            // only when there is no other reason to report.
            if (searchHub.getError() == null || searchHub.getError().length == 0) {
               // hub was not matched, use the default error
               CompatibilityCheckFault fault = new CompatibilityCheckFault(searchHub.getHub());
               fault.setMessage("Datastore does not match the given VM profile.");
               PBMUtil.populatePBMFaultMessage(
                  fault,
                  "CompatibilityCheckFault.summary",
                  null);
               CompatibilityResultUtil.appendCompatibilityFaults(
                  searchHub, new MethodFault[] { fault }, true);
            }
         }
      }
   }

   /**
    * Looks up the hub's datastore type in inventory and returns true only when it equals
    * DatastoreType.VSAN's value.
    */
   private boolean isObjectBasedContainer(String hubId) {
      boolean isObjectBasedContainer;
      try {
         String hubType = _inventoryService.getDatastoreType(hubId);
         isObjectBasedContainer = DatastoreType.VSAN.getValue().equals(hubType);
      } catch (QsQueryException ex) {
         _logger.error("Failed to check if the datastore is a object based container " + ex);
         // A failed lookup counts as not object based, so that hub skips the rule-set fault path
         // and just has its errors cleared.
         isObjectBasedContainer = false;
      }
      return isObjectBasedContainer;
   }
}
