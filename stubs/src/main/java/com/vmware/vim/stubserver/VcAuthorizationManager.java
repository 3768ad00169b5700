/*
 * Stand-in program part (the inventory server and query service can't be had): the stand-in
 * inventory server's AuthorizationManager, whose roleList the property collector reads.
 */
package com.vmware.vim.stubserver;

import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * Has no methods of its own; the property collector answers its roleList from the settings.
 */
final class VcAuthorizationManager extends ManagedObjectBase implements AuthorizationManager {

   static final String MOID = "AuthorizationManager";

   VcAuthorizationManager(String instanceUuid) {
      super(MOID, instanceUuid);
   }
}
