/*
 * Stand-in for the outside binding fault NoPermission: the caller lacks the privilege an operation
 * on an object needs.
 */
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;

public class NoPermission extends MethodFault {

   private static final long serialVersionUID = 1L;

   private ManagedObjectReference _object;
   private String _privilegeId;

   public NoPermission() {
   }

   public NoPermission(ManagedObjectReference object, String privilegeId) {
      _object = object;
      _privilegeId = privilegeId;
   }

   public ManagedObjectReference getObject() {
      return _object;
   }

   public void setObject(ManagedObjectReference object) {
      _object = object;
   }

   public String getPrivilegeId() {
      return _privilegeId;
   }

   public void setPrivilegeId(String privilegeId) {
      _privilegeId = privilegeId;
   }
}
