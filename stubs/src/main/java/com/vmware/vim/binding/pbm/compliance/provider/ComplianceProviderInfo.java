/*
 * Stand-in for the outside binding type ComplianceProviderInfo: the registration record of a
 * compliance provider, with the entity and profile types it can check.
 */
package com.vmware.vim.binding.pbm.compliance.provider;

import com.vmware.vim.binding.pbm.association.AssociationMetadata;
import com.vmware.vim.binding.pbm.provider.ProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ComplianceProviderInfo extends ProviderInfo {

   private static final long serialVersionUID = 1L;

   private AssociationMetadata _associationMetadata;

   public ComplianceProviderInfo() {
   }

   public ComplianceProviderInfo(String uniqueId, String summary, String description,
         AssociationMetadata associationMetadata, ManagedObjectReference provider) {
      super(uniqueId, summary, description, provider);
      _associationMetadata = associationMetadata;
   }

   public AssociationMetadata getAssociationMetadata() {
      return _associationMetadata;
   }

   public void setAssociationMetadata(AssociationMetadata associationMetadata) {
      _associationMetadata = associationMetadata;
   }
}
