package com.vmware.sps.profile;

import com.vmware.vim.binding.impl.vim.ExtendedElementDescriptionImpl;
import com.vmware.vim.binding.impl.vim.profile.ParameterMetadataImpl;
import com.vmware.vim.binding.impl.vim.profile.PolicyOptionImpl;

public class AggregateLabelOption extends PolicyOptionImpl
{
   /**
    * Fixed serial version for this serializable option; change it only when the serialized form
    * must stop being compatible.
    */
   private static final long serialVersionUID = 5402009873087921196L;

   /**
    * Create a simplistic policy option that mimics all the labels of an entity
    */
   public AggregateLabelOption()
   {
      // Add systemLabel parameter
      ExtendedElementDescriptionImpl desc =
         new ExtendedElementDescriptionImpl();
      desc.setLabel("systemLabel");
      desc.setSummary("System Label Summary");
      // Slot 0 always holds systemLabel and slot 1 customLabel; both are optional, so an entity
      // may carry either, both or neither.
      _policyMetadata[0] = new ParameterMetadataImpl();
      _policyMetadata[0].setId(desc);
      _policyMetadata[0].setOptional(true);

      // Add customLabel parameter
      desc = new ExtendedElementDescriptionImpl();
      desc.setLabel("customLabel");
      desc.setSummary("Custom Label Summary");
      _policyMetadata[1] = new ParameterMetadataImpl();
      _policyMetadata[1].setId(desc);
      _policyMetadata[1].setOptional(true);
   }

   /**
    * Parameter details for the system label tags and user label tags
    */
   private ParameterMetadataImpl[] _policyMetadata = new ParameterMetadataImpl[2];

}
