package com.vmware.sps.util;

import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.vmomi.client.Client;

/**
 * Supplies the delegates behind the proxies of {@link com.vmware.sps.util.impl.ServiceProxyFactory}
 * and decides how their failures are retried and reported.
 */
public interface ProxyStrategy {

   /**
    * @return the object that serves calls for the named service
    */
   Object getDelegateObject(String delegateName);

   /**
    * Called when a delegate threw.
    *
    * @return a fresh delegate to retry the call on, or null to give up and rethrow
    */
   Object refreshDelegateObject(Throwable e, String delegateName);

   /**
    * @return the exception to throw for a call that could not reach its delegate
    */
   Exception wrapException(Exception e);

   /**
    * Plain accessors, apart from the lookup of delegates by name above.
    */
   TagManager getTagManager();

   Client getVmomiClient();
}
