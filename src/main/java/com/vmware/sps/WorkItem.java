package com.vmware.sps;

import com.vmware.vim.binding.sps.VirtualDiskMarker;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Helper class to create new Work Items
 *
 */
public class WorkItem {
   /**
    * Fields are set once in the constructor and never changed, so an item can be handed between
    * threads through the queue.
    */
   private ManagedObjectReference _task;
   private ManagedObjectReference _vm;
   private ManagedObjectReference _vmHomeProfile;
   /**
    * The array is stored as passed, not copied; changes by the caller after queuing are seen by
    * the worker.
    */
   private VirtualDiskMarker[] _disks;
   private boolean _checkAllCompliance;

   /**
    * 
    * @param task
    * @param vm
    * @param vmHomeProfile
    * @param disks
    * @param checkAllCompliance
    */
   WorkItem(ManagedObjectReference task, ManagedObjectReference vm, 
         ManagedObjectReference vmHomeProfile, VirtualDiskMarker[] disks, 
         boolean checkAllCompliance) {
      // vm is null for a placement call; the worker then takes the VM from the task result
      // instead.
      _task = task;
      _vm = vm;
      _vmHomeProfile = vmHomeProfile;
      _disks = disks;
      // Already unboxed by the caller, so a null from the request has become false.
      _checkAllCompliance = checkAllCompliance;
   }

   /**
    * 
    * Returns the task to be tracked
    * @return
    */
   public ManagedObjectReference getTask() {
      return _task;
   }
   
   /**
    *
    * Returns the VM to be tracked
    * @return
    */
   public ManagedObjectReference getVm() {
      return _vm;
   }
   
   /**
    * 
    * Returns the home profile to be tracked 
    * @return
    */
   public ManagedObjectReference getVmHomeProfile() {
      return _vmHomeProfile;
   }
   
   /**
    * 
    * Returns the VM disks to be tracked
    * @return
    */
   public VirtualDiskMarker[] getDisks() {
      return _disks;
   }
   
   /**
    * 
    * Returns whether all VM profiles should be checked for compliance
    * @return
    */
   public boolean getCheckAllCompliance() {
      return _checkAllCompliance;
   }
}
