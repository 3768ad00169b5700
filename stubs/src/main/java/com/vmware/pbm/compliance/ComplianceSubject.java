/*
 * Stand-in for the outside profile-based management container's ComplianceSubject: one object of a
 * storage container whose compliance the storage provider is asked for, named by the provider's
 * object uuid, together with the entity it stands for.
 */
package com.vmware.pbm.compliance;

import com.vmware.vim.binding.pbm.ServerObjectRef;

import java.io.Serializable;

public class ComplianceSubject implements Serializable {

   private static final long serialVersionUID = 1L;

   private String _objectUuid;
   private ServerObjectRef _entity;

   public ComplianceSubject() {
   }

   public ComplianceSubject(String objectUuid, ServerObjectRef entity) {
      _objectUuid = objectUuid;
      _entity = entity;
   }

   public String getObjectUuid() {
      return _objectUuid;
   }

   public void setObjectUuid(String objectUuid) {
      _objectUuid = objectUuid;
   }

   public ServerObjectRef getEntity() {
      return _entity;
   }

   public void setEntity(ServerObjectRef entity) {
      _entity = entity;
   }
}
