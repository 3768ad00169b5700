/*
 * Stand-in for the outside binding class VirtualDiskMarkerImpl: the data object behind
 * VirtualDiskMarker.
 */
package com.vmware.vim.binding.impl.sps;

import com.vmware.vim.binding.sps.VirtualDiskMarker;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VirtualDiskMarkerImpl implements VirtualDiskMarker {

   private static final long serialVersionUID = 1L;

   private ManagedObjectReference _profile;
   private Integer _diskKey;
   private Class<?> _controllerType;
   private Integer _busNumber;
   private Integer _unitNumber;

   public VirtualDiskMarkerImpl() {
   }

   @Override
   public ManagedObjectReference getProfile() {
      return _profile;
   }

   @Override
   public void setProfile(ManagedObjectReference profile) {
      _profile = profile;
   }

   @Override
   public Integer getDiskKey() {
      return _diskKey;
   }

   @Override
   public void setDiskKey(Integer diskKey) {
      _diskKey = diskKey;
   }

   @Override
   public Class<?> getControllerType() {
      return _controllerType;
   }

   @Override
   public void setControllerType(Class<?> controllerType) {
      _controllerType = controllerType;
   }

   @Override
   public Integer getBusNumber() {
      return _busNumber;
   }

   @Override
   public void setBusNumber(Integer busNumber) {
      _busNumber = busNumber;
   }

   @Override
   public Integer getUnitNumber() {
      return _unitNumber;
   }

   @Override
   public void setUnitNumber(Integer unitNumber) {
      _unitNumber = unitNumber;
   }
}
