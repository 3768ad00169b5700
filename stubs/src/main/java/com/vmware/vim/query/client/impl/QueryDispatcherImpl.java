/*
 * Stand-in for the outside class com.vmware.vim.query.client.impl.QueryDispatcherImpl: only its
 * internal query option names.
 */
package com.vmware.vim.query.client.impl;

/**
 * Holder of the query options that are not part of the public option set.
 */
public final class QueryDispatcherImpl {

   /**
    * Query option keys, used by name. SYNC_PROVIDER (Boolean): bring the target provider's data
    * up to date before answering.
    */
   public enum InternalOption {
      SYNC_PROVIDER
   }

   private QueryDispatcherImpl() {
   }
}
