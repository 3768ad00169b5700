/*
 * Stand-in for the outside class com.vmware.vim.storage.common.util.VpxdConnectionFactory: only
 * the API version the inventory-server client is created with. No inventory-server version
 * binding class exists in this build, so it is the storage policy API version class.
 */
package com.vmware.vim.storage.common.util;

/**
 * API version used by clients of the inventory server.
 */
public class VpxdConnectionFactory {

   /** Version class passed to Client.Factory.createClient. */
   public static final Class<?> VIM_VERSION = com.vmware.vim.binding.sps.version.version1.class;

   private VpxdConnectionFactory() {
   }
}
