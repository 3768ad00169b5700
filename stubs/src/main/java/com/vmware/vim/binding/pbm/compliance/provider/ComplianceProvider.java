/*
 * Stand-in for the outside binding interface ComplianceProvider: a provider that checks entities
 * against a profile. The results are delivered through the trailing future.
 */
package com.vmware.vim.binding.pbm.compliance.provider;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.provider.Provider;
import com.vmware.vim.vmomi.core.Future;

public interface ComplianceProvider extends Provider {

   void checkCompliance(ServerObjectRef[] entities, ProfileId profileId,
         Future<ComplianceResult[]> result);
}
