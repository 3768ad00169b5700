/*
 * Stand-in for the outside binding fault ManagedObjectNotFound: the referenced managed object does
 * not exist.
 */
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;

public class ManagedObjectNotFound extends MethodFault {

   private static final long serialVersionUID = 1L;

   private ManagedObjectReference _obj;

   public ManagedObjectNotFound() {
   }

   public ManagedObjectNotFound(ManagedObjectReference obj) {
      _obj = obj;
   }

   public ManagedObjectReference getObj() {
      return _obj;
   }

   public void setObj(ManagedObjectReference obj) {
      _obj = obj;
   }
}
