/*
 * Stand-in for the outside binding fault IncompatibleVendorSpecificRuleSet: a hub misses a property
 * value of one vendor rule set but matches another rule set of the profile.
 */
package com.vmware.vim.binding.pbm.fault;

import com.vmware.vim.binding.pbm.capability.CapabilityMetadata.UniqueId;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.placement.PlacementHub;

public class IncompatibleVendorSpecificRuleSet extends CapabilityProfilePropertyMismatchFault {

   private static final long serialVersionUID = 1L;

   public IncompatibleVendorSpecificRuleSet() {
   }

   public IncompatibleVendorSpecificRuleSet(PlacementHub hub, UniqueId capabilityInstanceId,
         PropertyInstance requirementPropertyInstance, PropertyInstance resourcePropertyInstance) {
      super(hub, capabilityInstanceId, requirementPropertyInstance, resourcePropertyInstance);
   }
}
