/*
 * Stand-in for the outside binding interface ProfileManager: the managed object of the
 * profile-based management service that holds profiles, their associations and the registered
 * capability metadata. Each call completes its trailing future.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface ProfileManager extends ManagedObject {

   void retrieveContent(ProfileId[] profileIds, Future<Profile[]> result);

   void fetchResourceType(Future<ResourceType[]> result);

   void fetchVendorInfo(ResourceType resourceType,
         Future<CapabilityObjectSchema.VendorResourceTypeInfo[]> result);

   void fetchCapabilityMetadata(ResourceType resourceType, String vendorUuid,
         Future<CapabilityObjectMetadataPerCategory[]> result);

   void queryAssociatedProfile(ServerObjectRef entity, Future<ProfileId[]> result);

   void queryAssociatedProfiles(ServerObjectRef[] entities, Future<QueryProfileResult[]> result);

   void reconfigVmAssociations(ChangeAssociationOp[] associationOps, Future<Object> result);
}
