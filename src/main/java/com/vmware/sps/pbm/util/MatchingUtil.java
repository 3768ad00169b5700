/*
 * Decides whether a resource's capability profiles satisfy a request's sub-profile constraints,
 * and records every property mismatch it meets as a fault in the shared CompatibilityResult.
 * Control flows downward: profiles, then sub-profiles, then capability instances, then their
 * single property, then the property value. matchingPropertyValue dispatches by value type to
 * helpers for plain values, ranges and discrete sets. All ordering goes through
 * compareBuiltInType, which puts a TimeSpan into seconds before comparing. Faults are appended
 * through CompatibilityResultUtil, so the result keeps the faults from failed comparisons even
 * when a later comparison succeeds.
 */
package com.vmware.sps.pbm.util;

import com.vmware.sps.pbm.PBMMetadataFactory;
import com.vmware.sps.pbm.PBMService;
import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.capability.types.Range;
import com.vmware.vim.binding.pbm.capability.types.TimeSpan;
import com.vmware.vim.binding.pbm.fault.CapabilityProfilePropertyMismatchFault;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MatchingUtil {
   //
   // Matching logic utilities
   //
   // Support the following scenarios:
   // - CapabilityInstance matching
   // - PropertyInstance matching
   // - PropertyValue matching: numeric, string, boolean, date, timespan, range, discrete set

   private static Log _logger = LogFactory.getLog(MatchingUtil.class);

   // Conversion numbers for matching TimeSpan

   private static double MONTHS_IN_YEAR = 12;
   private static double DAYS_IN_WEEK = 7;
   /**
    * Months count as 30 days, so a year is 12 × 30 = 360 days rather than 365, and a year-long
    * span equals 31,104,000 seconds.
    */
   private static double DAYS_IN_MONTH = 30;
   private static double HOURS_IN_DAY = 24;
   private static double MINUTES_IN_HOUR = 60;
   private static double SECONDS_IN_MINUTE = 60;

   /**
    * Returns true as soon as any one requested sub-profile is satisfied by any sub-profile of any
    * provider profile, so one matching pair is enough. A null or empty profile array, or
    * constraints that are not sub-profile constraints, give false without touching compResult.
    */
   public static boolean matchingConstraintsWithProfile(
                                                        CapabilityBasedProfile[] profiles,
                                                        CapabilityConstraints constraints, CompatibilityResult compResult,
                                                        PBMMetadataFactory pbmMetadataFactory, PBMService pbmService) {
      int profileCount = (profiles == null) ? 0 : profiles.length;
      if (_logger.isDebugEnabled()) {
         _logger.debug("Matching contrainsts " + constraints + " against " +
                       profileCount + " profiles.");
      }
      if (profileCount == 0) {
         // No profiles at all: nothing can match.
         return false;
      }

      // Only subprofile constraints are supported.

      if (!(constraints instanceof SubProfileCapabilityConstraints)) {
         return false;
      }

      SubProfileCapabilityConstraints subProfileConstraints = (SubProfileCapabilityConstraints) constraints;

      // For all the desired profiles
      for (SubProfileCapabilityConstraints.SubProfile reqSubProfile : subProfileConstraints.getSubProfiles()) {
         // Check all the available profiles
         for (CapabilityBasedProfile providerProfile : profiles) {
            // Get the subprofiles of available resources
            SubProfileCapabilityConstraints.SubProfile[] subProfiles =
                                                                       PBMUtil.extractSubProfiles(providerProfile);
            // A provider profile without subprofiles is skipped; the scan goes on with the rest.
            if (subProfiles == null) {
               continue;
            }
            // Each failed sub-profile comparison may already have appended mismatch faults to
            // compResult. Those faults are not removed when a later pair matches and the method
            // returns true.
            for (SubProfileCapabilityConstraints.SubProfile providerSubProfile : subProfiles) {
               // The provider satisfies the requirement.
               if (matchingSubProfile(reqSubProfile, providerSubProfile, compResult,
                                      pbmMetadataFactory, pbmService)) {
                  if (_logger.isDebugEnabled()) {
                     _logger.debug("Found matching resources for subprofile: " + reqSubProfile.getName());
                  }
                  // There is a match, no need to match against other sub-profiles
                  return true;
               }
            }
         }
      }

      // Could not match any of the desired capabilities, return false.
      return false;
   }

   // Match (satisfy) each of the required capability instance agains resource capability instance
   private static boolean matchingSubProfile(
                                             SubProfileCapabilityConstraints.SubProfile requirementProfile,
                                             SubProfileCapabilityConstraints.SubProfile resourceProfile,
                                             CompatibilityResult compResult, PBMMetadataFactory pbmMetadataFactory, PBMService pbmService) {

      // A requirement that lists candidate hubs only matches when the hub under test, taken from
      // compResult, is one of them. A null candidate list imposes no restriction.
      if (requirementProfile instanceof SubProfileCapabilityConstraints.SubProfileWithCandidates) {
         PlacementHub[] candidateHubs =
               ((SubProfileCapabilityConstraints.SubProfileWithCandidates) requirementProfile).getCandidateHubs();
         if (candidateHubs != null) {
            boolean found = false;
            PlacementHub checkHub = compResult.getHub();
            for (PlacementHub candidate : candidateHubs) {
               // A candidate counts only when both its hub id and its hub type equal those of the
               // checked hub. For example, a candidate with the same id but a different type is
               // passed over.
               if (candidate.getHubId().equals(checkHub.getHubId())
                     && candidate.getHubType().equals(checkHub.getHubType())) {
                  found = true;
                  break;
               }
            }
            if (found == false) {
               if (_logger.isDebugEnabled()) {
                  _logger.debug("Skip hub " + checkHub.getHubId()
                                + " as it is not in the candidate list");
               }
               return false;
            }
         }
      }
      // A null requirement array, or a null or empty provider array, yields false. An empty but
      // non-null requirement array leaves res true, so it matches any provider that has at least
      // one capability.
      CapabilityInstance[] requirements = requirementProfile.getCapability();
      CapabilityInstance[] providerCapabilities = resourceProfile.getCapability();

      if (_logger.isDebugEnabled()) {
         _logger.debug("Trying to match " + (requirements == null ? 0 : requirements.length)
                       + " requirement capabilities against "
                       + (providerCapabilities == null ? 0 : providerCapabilities.length)
                       + " resource capabilities ");
      }

      // No requirements or no capabilities ...
      if (requirements == null || providerCapabilities == null || providerCapabilities.length == 0) {
         return false;
      }

      // Match all the required capabilities agains the set of available resource capabilities
      boolean res = true;
      for (CapabilityInstance requiredCapability : requirements) {
         // Ignore any hint-based properties
         if (pbmMetadataFactory.isHintCapability(requiredCapability) == false) {
            // Because of the short-circuit, once one required capability fails, the later ones are
            // not checked. Faults are therefore recorded only up to the first unmet requirement.
            // Hint capabilities are skipped and cannot make the result false.
            res = res
                  && matchingCapability(requiredCapability, providerCapabilities,
                                        compResult, false, pbmService);
         }
      }
      return res;
   }

   // 'Find' a matching capability
   private static boolean matchingCapability(CapabilityInstance requiredCapability,
                                             CapabilityInstance[] providerCapabilities,
                                             CompatibilityResult compResult, boolean isWarning,
                                             PBMService pbmService) {
      // Stops at the first provider capability that satisfies the requirement. Each provider
      // capability tried before it, if its id matched, may have appended a mismatch fault to
      // compResult.
      for (CapabilityInstance providerCapability : providerCapabilities) {
         if (matchingCapability(requiredCapability, providerCapability, compResult, isWarning,
                                pbmService)) {
            return true;
         }
      }
      return false;
   }

   // Matching requirement capability agains one resource capability: id, property instance
   private static boolean matchingCapability(CapabilityInstance requiredCapability,
                                             CapabilityInstance providerCapability,
                                             CompatibilityResult compResult, boolean isWarning,
                                             PBMService pbmService) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("Trying to match capability " + requiredCapability + " against "
                       + providerCapability);
      }
      CapabilityMetadata.UniqueId requiredId = requiredCapability.getId();
      CapabilityMetadata.UniqueId providerId = providerCapability.getId();

      // Namespaces must be equal, and the required id must end with the provider id. For example,
      // required id "abcDef" matches provider id "Def" in the same namespace, while "Def" does not
      // match a provider id of "abcDef".
      if (!requiredId.getNamespace().equals(providerId.getNamespace())
            || !requiredId.getId().endsWith(providerId.getId())) {
         if (_logger.isDebugEnabled()) {
            _logger.debug("Capability IDs do not match: " + requiredId + ":" + providerId);
         }
         return false;
      } else {
         // Match property and value.
         // Expect 1 constraint, 1 property case only !!!
         ConstraintInstance[] requiredConstraints = requiredCapability.getConstraint();
         // Each side must carry exactly one constraint holding exactly one property instance. Any
         // other shape is logged as an error and returns false without adding a fault to
         // compResult.
         if (requiredConstraints.length != 1) {
            _logger.error("Matching " + requiredCapability + " with " + providerCapability
                          + " Multiple constraints not supported");
            return false;
         }
         PropertyInstance[] requiredProperties = requiredConstraints[0].getPropertyInstance();
         if (requiredProperties.length != 1) {
            _logger.error("Matching " + requiredCapability + " with " + providerCapability
                          + " Multiple properties not supported");
            return false;
         }
         PropertyInstance requiredProperty = requiredProperties[0];
         ConstraintInstance[] providerConstraints = providerCapability.getConstraint();
         if (providerConstraints.length != 1) {
            _logger.error("Matching " + requiredCapability + " with " + providerCapability
                          + " Multiple constraints not supported");
            return false;
         }
         PropertyInstance[] providerProperties = providerConstraints[0].getPropertyInstance();
         if (providerProperties.length != 1) {
            _logger.error("Matching " + requiredCapability + " with " + providerCapability
                          + " Multiple properties not supported");
            return false;
         }
         PropertyInstance providerProperty = providerProperties[0];
         // A value mismatch is recorded as a fault. The only caller in this class passes isWarning
         // false, so these faults land in the result's error list.
         boolean result = matchingProperty(requiredProperty, providerProperty);
         if (result == false) {
            addCapabilityProfilePropertyMismatchFault(
                                                      compResult, requiredProperty, providerProperty, requiredId,
                                                      isWarning, pbmService);
         }
         return result;
      }
   }

   /**
    * Adds an exception {@link CapabilityProfilePropertyMismatchFault} into the
    * specified {@link CompatibilityResult}.
    */
   private static void addCapabilityProfilePropertyMismatchFault(
                                                                 CompatibilityResult compResult, PropertyInstance reqPropInst,
                                                                 PropertyInstance resourcePropInst,
                                                                 CapabilityMetadata.UniqueId reqCapId, boolean isWarning,
                                                                 PBMService pbmService) {
      // Builds a mismatch fault that carries the capability id, both property instances and the
      // result's hub, with a readable message and localized message arguments. It then appends the
      // fault as an error when isWarning is false and as a warning otherwise. A PBMFault raised
      // while looking up the property summary or filling the message is only logged, and
      // compResult is left unchanged.
      try {
         // Get information about the destination property
         ExtendedElementDescription reqPropertyInfo =
                                                      PBMUtil.getPropertySummary(pbmService, reqCapId, reqPropInst);
         // Build the compatibility fault
         CapabilityProfilePropertyMismatchFault capProfilePropFault =
                                                                      new CapabilityProfilePropertyMismatchFault();
         capProfilePropFault.setCapabilityInstanceId(reqCapId);
         capProfilePropFault.setRequirementPropertyInstance(reqPropInst);
         capProfilePropFault.setResourcePropertyInstance(resourcePropInst);
         capProfilePropFault.setHub(compResult.getHub());
         // message arguments
         String reqValue = reqPropInst.getValue().toString();
         String assignedValue = resourcePropInst.getValue().toString();
         String propDescValue = reqPropertyInfo.getLabel();
         String capIdValue = reqCapId.getId();
         // Argument order for the localized message: property label, required value, capability
         // id, property label again, provider value.
         String[] messageArgs =
               { propDescValue, reqValue, capIdValue, propDescValue,
               assignedValue, };
         // fault message
         StringBuffer capProfilePropFaultMessage = new StringBuffer();
         capProfilePropFaultMessage.append("Datastore does not satisfy required property");
         capProfilePropFaultMessage.append(" \"");
         capProfilePropFaultMessage.append(propDescValue);
         capProfilePropFaultMessage.append("\" of value belonging to capability");
         capProfilePropFaultMessage.append(" \"");
         capProfilePropFaultMessage.append(capIdValue);
         capProfilePropFaultMessage.append(".");
         capProfilePropFaultMessage.append(" The supported ");
         capProfilePropFaultMessage.append("\"");
         capProfilePropFaultMessage.append(propDescValue);
         capProfilePropFaultMessage.append("\"");
         capProfilePropFaultMessage.append(" is of value ");
         capProfilePropFaultMessage.append(assignedValue);
         capProfilePropFaultMessage.append("\".");
         capProfilePropFault.setMessage(capProfilePropFaultMessage.toString());
         // update i18n catalog message for profile association
         PBMUtil.populatePBMFaultMessage(capProfilePropFault,
                                         "CapabilityProfilePropertyMismatchFault.locale", messageArgs);
         // add the fault into the compatibility result
         CompatibilityResultUtil.appendCompatibilityFaults(compResult,
                                                           new MethodFault[] { capProfilePropFault }, !isWarning);
      } catch (PBMFault pbmFault) {
         // Failures while adding this fault are logged and otherwise ignored.
         _logger.error(
                       "[addCapabilityProfilePropertyMismatchFault] exception occured"
                       + " during compact checks", pbmFault);
      }
   }

   /**
    * Property ids must be equal, and either instance being null means no match. Values are then
    * compared with sameType true, so numeric values must actually be equal.
    */
   private static boolean matchingProperty(PropertyInstance propertyInstance1,
                                           PropertyInstance propertyInstance2) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("Trying to match property " + propertyInstance1 + " against " + propertyInstance2);
      }

      if (propertyInstance1 == null || propertyInstance2 == null
          || !(propertyInstance1.getId().equals(propertyInstance2.getId()))) {
         if (_logger.isDebugEnabled()) {
            _logger.debug("Property ids do not match");
         }
         return false;
      }

      Object requirePropertyValue = propertyInstance1.getValue();
      Object providerPropertyValue = propertyInstance2.getValue();

      if (!matchingPropertyValue(requirePropertyValue, providerPropertyValue, true)) {
         if (_logger.isDebugEnabled()) {
            _logger.debug("Property values do not match: " +
                          requirePropertyValue + " against " + providerPropertyValue);
         }
         return false;
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug("Matching property values found.");
      }
      return true;
   }

   /**
    * Values of the same class are compared by kind: plain values must be equal, ranges must nest,
    * and discrete sets must share a value. Mixed classes are supported in only three pairings: a
    * provider plain value against a required set or a required range, and a provider set against a
    * required range. Every other pairing, and a null on either side, returns false.
    */
   private static boolean matchingPropertyValue(Object requiredPropertyValue,
                                                Object providerPropertyValue, boolean sameType) {

      if (_logger.isDebugEnabled()) {
         _logger.debug("Trying to match property value " + requiredPropertyValue
                       + " against " + providerPropertyValue);
      }

      if (requiredPropertyValue == null || providerPropertyValue == null) {
         return false;
      }

      if (requiredPropertyValue.getClass().equals(providerPropertyValue.getClass())) {
         // Same class cases: built-in; Range; DiscreteSet

         // PBM: built-in
         if (isPbmBuiltInType(requiredPropertyValue)) {
            // With sameType false, any two numeric values of the same class match whatever their
            // values. All calls in this class pass true.
            if (isPbmNumericType(requiredPropertyValue) && sameType == false) {
               return true;
            }
            // Equality uses compareBuiltInType, so two TimeSpans match when their lengths in
            // seconds agree. For example, 1 WEEKS equals 7 DAYS, since both come to 604,800
            // seconds.
            return compareBuiltInType(requiredPropertyValue, providerPropertyValue) == 0;
         } else if (requiredPropertyValue instanceof Range) {
            // PBM: range
            return matchingRange((Range) requiredPropertyValue, (Range) providerPropertyValue);
         } else if (requiredPropertyValue instanceof DiscreteSet) {
            // PBM: discreteset
            return matchingDiscreteSet((DiscreteSet) requiredPropertyValue, (DiscreteSet) providerPropertyValue);
         } else {
            if (_logger.isDebugEnabled()) {
               _logger.debug("Uncognized value type: " +
                             requiredPropertyValue.getClass().getName());
            }
            // If this is not a valid property value data type, return false. Something went wrong
            return false;
         }
      } else {
         // Mixed cases: value and set, or value and range
         if (isPbmBuiltInType(providerPropertyValue)) {
            // The required set must be non-empty, and its first element must have the provider
            // value's class. The provider value then matches if it equals any element of the set:
            // required {"A","B"} against provider "B" gives true.
            if (requiredPropertyValue instanceof DiscreteSet) {
               DiscreteSet reqSet = (DiscreteSet) requiredPropertyValue;
               if (reqSet.getValues() == null || reqSet.getValues().length <= 0 ||
                   !reqSet.getValues()[0].getClass().equals(providerPropertyValue.getClass())) {
                  _logger.warn("Invalid value type, can not match " + providerPropertyValue.getClass().getName() +
                               " against DiscreteSet.");
                  return false;
               }
               return matchingBuiltInAgainstSet(providerPropertyValue, reqSet);
            } else if (requiredPropertyValue instanceof Range) {
               Range reqRange = (Range) requiredPropertyValue;
               // Both bounds must be present and of the provider value's class. For example, a
               // Long range [100, 500] against provider 250L passes the check and then matches,
               // because bounds are inclusive.
               if (reqRange.getMin() == null || reqRange.getMax() == null ||
                   !reqRange.getMin().getClass().equals(reqRange.getMax().getClass()) ||
                   !reqRange.getMin().getClass().equals(providerPropertyValue.getClass())) {
                  _logger.warn("Invalid value type, can not match " + providerPropertyValue.getClass().getName() +
                               " against Range.");
                  return false;
               }
               return matchingBuiltInAgainstRange(providerPropertyValue, reqRange);
            }
         } else if (providerPropertyValue instanceof DiscreteSet) {
            // A provider set matches a required range only if every value in the set lies within
            // the range.
            if (requiredPropertyValue instanceof Range) {
               return matchingSetAgainstRange((DiscreteSet) providerPropertyValue, (Range) requiredPropertyValue);
            }
         }
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug("Unsupported value matching of " + providerPropertyValue.getClass().getName() +
                       " against " + requiredPropertyValue.getClass().getName());
      }
      return false;
   }

   /**
    * These are the plain types that the comparison and equality paths accept directly; a TimeSpan
    * is one of them, alongside numbers, strings, booleans and dates.
    */
   private static boolean isPbmBuiltInType(Object value) {
      if (isPbmNumericType(value) || value instanceof String
            || value instanceof Boolean || value instanceof Date
            || isTimeSpan(value)) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean isPbmNumericType(Object value) {
      if (value instanceof Long || value instanceof Integer
            || value instanceof Short || value instanceof Double) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean isTimeSpan(Object value) {
      if (value instanceof TimeSpan) {
         return true;
      } else {
         return false;
      }
   }

   // If the builtin requiredValue is equal to any one of the enumerated values
   private static boolean matchingBuiltInAgainstSet(Object requiredValue, DiscreteSet providerSet) {
      assert isPbmBuiltInType(requiredValue);

      // Returns true on the first set element that compares equal to the given value. For example,
      // 3 against {1, 3, 5} stops at the second element.
      Object[] providerValues = providerSet.getValues();
      assert providerValues != null;
      for (Object value : providerValues) {
         if (compareBuiltInType(requiredValue, value) == 0) {
            return true;
         }
      }
      return false;
   }

   // If the value "value" is within the range
   private static boolean matchingBuiltInAgainstRange(Object value, Range range) {
      assert isPbmBuiltInType(value);

      // Both bounds are inclusive. For example, 5 in [5, 10] and 10 in [5, 10] both match. An
      // unsupported type makes compareBuiltInType throw InvalidArgument, which is turned into
      // false here.
      Object min = range.getMin();
      Object max = range.getMax();
      try {
         if (compareBuiltInType(value, min) >= 0 && compareBuiltInType(value, max) <= 0) {
            return true;
         } else {
            return false;
         }
      } catch (InvalidArgument e) {
         return false;
      }
   }

   // All discrete values are within the range
   private static boolean matchingSetAgainstRange(DiscreteSet discreteSet, Range range) {
      // Fails at the first value outside the range. An empty value array passes, since no value
      // fails.
      Object[] values = discreteSet.getValues();
      assert values != null;
      for (Object value : values) {
         if (!matchingBuiltInAgainstRange(value, range)) {
            return false;
         }
      }
      return true;
   }

   // One range lies within the other
   private static boolean matchingRange(Range range1, Range range2) {
      // Matches when either range contains the other, bounds included. For example, [1, 10]
      // against [3, 5] gives true, while [1, 5] against [3, 10] gives false because neither
      // contains the other.
      Object range1_min = range1.getMin();
      Object range1_max = range1.getMax();
      Object range2_min = range2.getMin();
      Object range2_max = range2.getMax();
      // The two minimums must share a class, and so must the two maximums. Otherwise the ranges
      // cannot be compared and the result is false.
      if (!range1_min.getClass().equals(range2_min.getClass()) ||
          !range1_max.getClass().equals(range2_max.getClass())) {
         // range type is inconsistent
         return false;
      }
      // range2 is within the range1, or
      // range1 is within the range2
      try {
         return compareBuiltInType(range1_min, range2_min) <= 0 && compareBuiltInType(range1_max, range2_max) >= 0
                || compareBuiltInType(range1_min, range2_min) >= 0 && compareBuiltInType(range1_max, range2_max) <= 0;
      } catch (InvalidArgument e) {
         return false;
      }
   }

   // Returns -1, 0, 1 if timespan is <, =, > timespan2
   private static int compareTimeSpan(TimeSpan timespan, TimeSpan timespan2) {
      // Compares the two spans by their lengths in seconds, so the units may differ. For example,
      // 2 DAYS (172,800 s) against 48 HOURS (172,800 s) returns 0.
      double timeSpan1AsSeconds = getTimeSpanInSeconds(timespan);
      double timeSpan2AsSeconds = getTimeSpanInSeconds(timespan2);
      if (timeSpan1AsSeconds > timeSpan2AsSeconds) {
         return 1;
      }
      if (timeSpan1AsSeconds == timeSpan2AsSeconds) {
         return 0;
      } else {
         return -1;
      }
   }

   private static double getTimeSpanInSeconds(TimeSpan timespan) {
      // Multiplies the value up to seconds using the fixed factors above. For example, 2 WEEKS = 2
      // × 7 × 24 × 60 × 60 = 1,209,600 seconds. Any unit not listed, including seconds, is taken
      // as already being in seconds.
      if (timespan.getUnit().equals("YEARS")) {
         return timespan.getValue() * MONTHS_IN_YEAR * DAYS_IN_MONTH * HOURS_IN_DAY * MINUTES_IN_HOUR * SECONDS_IN_MINUTE;
      } else if (timespan.getUnit().equals("MONTHS")) {
         return timespan.getValue() * DAYS_IN_MONTH * HOURS_IN_DAY * MINUTES_IN_HOUR * SECONDS_IN_MINUTE;
      } else if (timespan.getUnit().equals("WEEKS")) {
         return timespan.getValue() * DAYS_IN_WEEK * HOURS_IN_DAY * MINUTES_IN_HOUR * SECONDS_IN_MINUTE;
      } else if (timespan.getUnit().equals("DAYS")) {
         return timespan.getValue() * HOURS_IN_DAY * MINUTES_IN_HOUR * SECONDS_IN_MINUTE;
      } else if (timespan.getUnit().equals("HOURS")) {
         return timespan.getValue() * MINUTES_IN_HOUR * SECONDS_IN_MINUTE;
      } else if (timespan.getUnit().equals("MINUTES")) {
         return timespan.getValue() * SECONDS_IN_MINUTE;
      } else {
         return timespan.getValue();
      }
   }

   private static boolean matchingDiscreteSet(DiscreteSet requiredSet, DiscreteSet providerSet) {
      // Two empty or null sets match each other. A non-empty required set never matches an empty
      // provider set. Otherwise a single pair of matching values is enough.
      Object[] requiredValues = requiredSet.getValues();
      Object[] providerValues = providerSet.getValues();

      // An undefined set matches only another undefined set
      if (requiredValues == null || requiredValues.length == 0) {
         if (providerValues == null || providerValues.length == 0) {
            return true;
         } else {
            return false;
         }
      }

      // Nothing offered, no match
      if (providerValues == null || providerValues.length == 0) {
         return false;
      }

      // If found at least one matching value, then it is a match; otherwise, no match
      for (Object requiredValue : requiredValues) {
         for (Object providerValue : providerValues) {
            // Each pair goes back through matchingPropertyValue, so elements are compared with the
            // same type rules as whole values. That includes nested ranges or sets.
            if (MatchingUtil.matchingPropertyValue(requiredValue, providerValue, true)) {
               return true;
            }
         }
      }
      return false;
   }

   private static int compareBuiltInType(Object value1, Object value2) throws InvalidArgument {
      // Returns the sign convention of compareTo: numbers compare numerically, strings
      // lexicographically, booleans with false before true, and dates chronologically. TimeSpans
      // compare by seconds. Any other class is logged and raises InvalidArgument.
      assert (value1.getClass().equals(value2.getClass()));
      if (value1 instanceof Long) {
         return ((Long) value1).compareTo((Long) value2);
      } else if (value1 instanceof Integer) {
         return ((Integer) value1).compareTo((Integer) value2);
      } else if (value1 instanceof String) {
         return ((String) value1).compareTo((String) value2);
      } else if (value1 instanceof Double) {
         return ((Double) value1).compareTo((Double) value2);
      } else if (value1 instanceof Short) {
         return ((Short) value1).compareTo((Short) value2);
      } else if (value1 instanceof Boolean) {
         return ((Boolean) value1).compareTo((Boolean) value2);
      } else if (value1 instanceof Date) {
         return ((Date) value1).compareTo((Date) value2);
      } else if (value1 instanceof TimeSpan) {
         return compareTimeSpan((TimeSpan) value1, (TimeSpan) value2);
      } else {
         _logger.warn("Unrecognized type: " + value1.getClass().getName());
         throw new InvalidArgument();
      }

   }
}
