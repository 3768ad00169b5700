/*
 * Stand-in for the outside binding type AuthorizationManager: the inventory server's managed object
 * whose roleList property lists the roles with their privileges.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

import java.io.Serializable;

public interface AuthorizationManager extends ManagedObject {

   /** A role: its id and the privilege ids it grants. */
   class Role implements Serializable {

      private static final long serialVersionUID = 1L;

      /**
       * The vSphere Role also has name, info and system; this stub omits them.
       */
      private int _roleId;
      private String[] _privilege;

      public Role() {
      }

      public int getRoleId() {
         return _roleId;
      }

      public void setRoleId(int roleId) {
         _roleId = roleId;
      }

      public String[] getPrivilege() {
         return _privilege;
      }

      public void setPrivilege(String[] privilege) {
         _privilege = privilege;
      }
   }
}
