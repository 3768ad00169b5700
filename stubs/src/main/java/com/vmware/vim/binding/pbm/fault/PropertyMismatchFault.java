/*
 * Stand-in for the outside binding fault PropertyMismatchFault: a hub does not offer the value a
 * profile requires for one property of a capability.
 */
package com.vmware.vim.binding.pbm.fault;

import com.vmware.vim.binding.pbm.capability.CapabilityMetadata.UniqueId;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.placement.PlacementHub;

public class PropertyMismatchFault extends CompatibilityCheckFault {

   private static final long serialVersionUID = 1L;

   private UniqueId _capabilityInstanceId;
   private PropertyInstance _requirementPropertyInstance;

   public PropertyMismatchFault() {
   }

   public PropertyMismatchFault(PlacementHub hub, UniqueId capabilityInstanceId,
         PropertyInstance requirementPropertyInstance) {
      super(hub);
      _capabilityInstanceId = capabilityInstanceId;
      _requirementPropertyInstance = requirementPropertyInstance;
   }

   public UniqueId getCapabilityInstanceId() {
      return _capabilityInstanceId;
   }

   public void setCapabilityInstanceId(UniqueId capabilityInstanceId) {
      _capabilityInstanceId = capabilityInstanceId;
   }

   public PropertyInstance getRequirementPropertyInstance() {
      return _requirementPropertyInstance;
   }

   public void setRequirementPropertyInstance(PropertyInstance requirementPropertyInstance) {
      _requirementPropertyInstance = requirementPropertyInstance;
   }
}
