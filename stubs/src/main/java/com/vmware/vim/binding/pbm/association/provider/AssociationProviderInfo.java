/*
 * Stand-in for the outside binding type AssociationProviderInfo: the registration record of an
 * association provider.
 */
package com.vmware.vim.binding.pbm.association.provider;

import com.vmware.vim.binding.pbm.provider.ProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class AssociationProviderInfo extends ProviderInfo {

   private static final long serialVersionUID = 1L;

   public AssociationProviderInfo() {
   }

   public AssociationProviderInfo(String uniqueId, String summary, String description,
         ManagedObjectReference provider) {
      super(uniqueId, summary, description, provider);
   }
}
