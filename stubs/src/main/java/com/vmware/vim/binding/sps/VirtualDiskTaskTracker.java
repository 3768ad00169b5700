/*
 * Stand-in for the outside binding type VirtualDiskTaskTracker: the managed object that follows an
 * inventory task and, once it succeeds, associates the virtual machine and its disks with
 * storage profiles.
 */
package com.vmware.vim.binding.sps;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface VirtualDiskTaskTracker extends ManagedObject {

   void trackTask(ManagedObjectReference task, ManagedObjectReference vm,
         ManagedObjectReference vmHomeProfile, VirtualDiskMarker[] diskProfile,
         Boolean checkAllCompliance, Future<Void> result);
}
