/*
 * Stand-in for the outside binding interface AssociationProvider: a provider that knows which
 * entities are associated with which profiles. Each result is delivered through the trailing
 * future.
 */
package com.vmware.vim.binding.pbm.association.provider;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.QueryProfileResult;
import com.vmware.vim.binding.pbm.provider.Provider;
import com.vmware.vim.vmomi.core.Future;

public interface AssociationProvider extends Provider {

   void queryAssociatedEntity(ProfileId profile, String entityType,
         Future<ServerObjectRef[]> result);

   void queryAssociatedProfile(ServerObjectRef entity, Future<ProfileId[]> result);

   void queryAssociatedProfiles(ServerObjectRef[] entities, Future<QueryProfileResult[]> result);
}
