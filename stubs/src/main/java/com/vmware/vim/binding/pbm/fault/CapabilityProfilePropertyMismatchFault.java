/*
 * Stand-in for the outside binding fault CapabilityProfilePropertyMismatchFault: a property
 * mismatch that also carries the value the hub offers.
 */
package com.vmware.vim.binding.pbm.fault;

import com.vmware.vim.binding.pbm.capability.CapabilityMetadata.UniqueId;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.placement.PlacementHub;

public class CapabilityProfilePropertyMismatchFault extends PropertyMismatchFault {

   private static final long serialVersionUID = 1L;

   private PropertyInstance _resourcePropertyInstance;

   public CapabilityProfilePropertyMismatchFault() {
   }

   public CapabilityProfilePropertyMismatchFault(PlacementHub hub, UniqueId capabilityInstanceId,
         PropertyInstance requirementPropertyInstance, PropertyInstance resourcePropertyInstance) {
      super(hub, capabilityInstanceId, requirementPropertyInstance);
      _resourcePropertyInstance = resourcePropertyInstance;
   }

   public PropertyInstance getResourcePropertyInstance() {
      return _resourcePropertyInstance;
   }

   public void setResourcePropertyInstance(PropertyInstance resourcePropertyInstance) {
      _resourcePropertyInstance = resourcePropertyInstance;
   }
}
