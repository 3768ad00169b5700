/*
 * Stand-in program part (the inventory server and query service can't be had): the stand-in
 * inventory server's ServiceInstance, which hands out the references to its services.
 */
package com.vmware.vim.stubserver;

import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.InternalServiceInstanceContent;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * Served under the reference ServiceInstance; its content needs no session.
 */
final class VcServiceInstance extends ManagedObjectBase implements ServiceInstance {

   static final String MOID = "ServiceInstance";

   private final String _instanceUuid;
   private final ManagedObjectReference _rootFolder;
   private final ManagedObjectReference _sessionManager;
   private final ManagedObjectReference _propertyCollector;
   private final ManagedObjectReference _authorizationManager;
   private final ManagedObjectReference _proxyService;

   VcServiceInstance(String instanceUuid, ManagedObjectReference rootFolder,
         ManagedObjectReference sessionManager, ManagedObjectReference propertyCollector,
         ManagedObjectReference authorizationManager, ManagedObjectReference proxyService) {
      super(MOID, instanceUuid);
      _instanceUuid = instanceUuid;
      _rootFolder = rootFolder;
      _sessionManager = sessionManager;
      _propertyCollector = propertyCollector;
      _authorizationManager = authorizationManager;
      _proxyService = proxyService;
   }

   @Override
   public ServiceInstanceContent retrieveContent() {
      // vSphere fills AboutInfo and ServiceInstanceContent with many more fields, such as name,
      // version and the other managers. This stub sets only the instance uuid and the references
      // handed to its constructor.
      AboutInfo about = new AboutInfo();
      about.setInstanceUuid(_instanceUuid);
      ServiceInstanceContent content = new ServiceInstanceContent();
      content.setAbout(about);
      content.setRootFolder(_rootFolder);
      content.setSessionManager(_sessionManager);
      content.setPropertyCollector(_propertyCollector);
      content.setAuthorizationManager(_authorizationManager);
      return content;
   }

   @Override
   public InternalServiceInstanceContent retrieveInternalContent() {
      InternalServiceInstanceContent content = new InternalServiceInstanceContent();
      content.setProxyService(_proxyService);
      return content;
   }
}
