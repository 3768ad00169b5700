/*
 * Stand-in for the outside remote-call runtime's ClientFutureImpl: the future a caller hands to an
 * asynchronous stub call and then waits on with get().
 */
package com.vmware.vim.vmomi.client.common.impl;

import com.vmware.vim.vmomi.core.impl.BlockingFuture;

public class ClientFutureImpl<T> extends BlockingFuture<T> {

   public ClientFutureImpl() {
   }
}
