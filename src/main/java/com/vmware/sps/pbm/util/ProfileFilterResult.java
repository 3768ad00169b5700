package com.vmware.sps.pbm.util;

import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfile;

/**
 * Utility class used to store matched and non-matched subprofiles
 * after filtration of list of all subprofiles with specified
 * requirement profile.
 */
public class ProfileFilterResult {

   /**
    *  Constructor
    */
   public ProfileFilterResult(SubProfile[] matchedProfiles,
                              SubProfile[] nonMatchedProfiles) {
      // Both arrays are stored as given, not copied, so later changes by the caller show through
      // the getters; either may be null.
      _matchedSubProfiles    = matchedProfiles;
      _nonMatchedSubProfiles = nonMatchedProfiles;
   }

   /**
    * Returns array of matched subprofiles.
    */
   public SubProfile[] getMatchedSubProfiles() {
      // Returns the stored array itself, so callers can modify this result's contents.
      return _matchedSubProfiles;
   }

   /**
    * Returns array of non matched subprofiles.
    */
   public SubProfile[] getNonMatchedSubProfiles() {
      return _nonMatchedSubProfiles;
   }

   /**
    * Internal data
    */
   private SubProfile[] _matchedSubProfiles;
   private SubProfile[] _nonMatchedSubProfiles;
}
