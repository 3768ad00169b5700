/*
 * Stand-in for the outside binding fault DuplicateName: an object of that name exists already.
 */
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * Extends MethodFault directly in this stub; in the vSphere API it derives from VimFault.
 */
public class DuplicateName extends MethodFault {

   private static final long serialVersionUID = 1L;

   private String _name;
   private ManagedObjectReference _object;

   public DuplicateName() {
   }

   public DuplicateName(String name, ManagedObjectReference object) {
      _name = name;
      _object = object;
   }

   public String getName() {
      return _name;
   }

   public void setName(String name) {
      _name = name;
   }

   public ManagedObjectReference getObject() {
      return _object;
   }

   public void setObject(ManagedObjectReference object) {
      _object = object;
   }
}
