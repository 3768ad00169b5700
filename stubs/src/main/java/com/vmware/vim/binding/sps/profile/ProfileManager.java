/*
 * Stand-in for the outside binding type ProfileManager: the managed object that keeps the storage
 * profiles.
 */
package com.vmware.vim.binding.sps.profile;

import com.vmware.vim.binding.vim.profile.Profile;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface ProfileManager extends ManagedObject {

   /** Creates a storage profile from the spec and completes the result with its reference. */
   void createProfile(Profile.CreateSpec spec, Future<ManagedObjectReference> result);

   /** The references of all storage profiles. */
   ManagedObjectReference[] getProfile();
}
