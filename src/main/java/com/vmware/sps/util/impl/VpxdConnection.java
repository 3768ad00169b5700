package com.vmware.sps.util.impl;

import com.vmware.vim.binding.vim.InternalServiceInstanceContent;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;

/**
 * A vpxd connection that can log in again on demand and creates VMOmi stubs bound to its client.
 */
public interface VpxdConnection
{ 
   /**
    * Connect to vpxd if not already connected 
    */
   void reConnectIfNeeded();

   /**
    * Connect to vpxd with a new credentials
    * @param context Connection context object that has the connection credentials
    */   
   void reConnect(VpxdConnectionContext context);   

   /**
    * Clear/disconnect from vpxd
    */
   void clear();
   
   /**
    * Get the vim service object
    */   
   ServiceInstance getService();
   
   /**
    * Get the service content
    */
   ServiceInstanceContent getServiceContent();
   
   /**
    * Get the internal service content
    */    
   InternalServiceInstanceContent getInternalServiceContent();

   /**
    * Create a VMOmi Stub from this connection
    * @param <T> Class of the stub to be created
    * @param clazz Class of the stub to be created
    * @param mor The managed object reference for which the stub is to be created
    * @return The new stub instance
    */
   <T extends ManagedObject> T createStub(Class<T> clazz,  ManagedObjectReference mor);

   /**
    * Get the underlying VMOmi Client
    */   
   Client getVmomiClient();
}
