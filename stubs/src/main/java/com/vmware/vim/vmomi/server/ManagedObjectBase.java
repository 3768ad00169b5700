/*
 * Stand-in for the outside remote-call runtime's ManagedObjectBase: the base of a served managed
 * object, giving it a reference typed after the binding interface it implements.
 */
package com.vmware.vim.vmomi.server;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

public abstract class ManagedObjectBase implements ManagedObject {

   private final ManagedObjectReference _ref;

   /**
    * The reference has the value moId, the given server GUID and as type the wsdl name of the
    * binding managed-object type this object implements.
    */
   protected ManagedObjectBase(String moId, String serverGuid) {
      _ref = new ManagedObjectReference();
      _ref.setType(VmodlTypeMap.Factory.getTypeMap().getDynamicVmodlType(this).getWsdlName());
      _ref.setValue(moId);
      _ref.setServerGuid(serverGuid);
   }

   @Override
   public ManagedObjectReference _getRef() {
      return _ref;
   }
}
