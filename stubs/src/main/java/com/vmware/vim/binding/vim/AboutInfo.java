/*
 * Stand-in for the outside binding type AboutInfo: facts about the inventory server, here its
 * instance uuid.
 */
package com.vmware.vim.binding.vim;

import java.io.Serializable;

public class AboutInfo implements Serializable {

   private static final long serialVersionUID = 1L;

   private String _instanceUuid;

   public AboutInfo() {
   }

   public String getInstanceUuid() {
      return _instanceUuid;
   }

   public void setInstanceUuid(String instanceUuid) {
      _instanceUuid = instanceUuid;
   }
}
