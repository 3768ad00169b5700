/*
 * Stand-in for the outside binding type VirtualDiskMarker: marks a virtual disk of a task, by key
 * or by controller type, bus and unit number, with the storage profile it should get.
 */
package com.vmware.vim.binding.sps;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.Serializable;

public interface VirtualDiskMarker extends Serializable {

   ManagedObjectReference getProfile();

   void setProfile(ManagedObjectReference profile);

   Integer getDiskKey();

   void setDiskKey(Integer diskKey);

   Class<?> getControllerType();

   void setControllerType(Class<?> controllerType);

   Integer getBusNumber();

   void setBusNumber(Integer busNumber);

   Integer getUnitNumber();

   void setUnitNumber(Integer unitNumber);
}
