/*
 * Stand-in for the outside binding type ChangeAssociationOp: the base of the operations that
 * change the profile associations of virtual machines and disks.
 */
package com.vmware.vim.binding.pbm.profile;

import java.io.Serializable;

public class ChangeAssociationOp implements Serializable {

   private static final long serialVersionUID = 1L;

   public ChangeAssociationOp() {
   }
}
