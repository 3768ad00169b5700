/*
 * Stand-in for the outside binding type InternalServiceInstanceContent: the references to the
 * inventory server's internal service managed objects, here the proxy service.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.Serializable;

public class InternalServiceInstanceContent implements Serializable {

   private static final long serialVersionUID = 1L;

   private ManagedObjectReference _proxyService;

   public InternalServiceInstanceContent() {
   }

   public ManagedObjectReference getProxyService() {
      return _proxyService;
   }

   public void setProxyService(ManagedObjectReference proxyService) {
      _proxyService = proxyService;
   }
}
