/*
 * Stand-in for the outside binding type ServiceInstanceContent: the references to the inventory
 * server's service managed objects, as returned by ServiceInstance.retrieveContent.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.Serializable;

public class ServiceInstanceContent implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * Holds only five references in this stub; the vSphere API's ServiceInstanceContent carries
    * many more, such as the view manager and search index.
    */
   private AboutInfo _about;
   private ManagedObjectReference _rootFolder;
   private ManagedObjectReference _propertyCollector;
   private ManagedObjectReference _sessionManager;
   private ManagedObjectReference _authorizationManager;

   public ServiceInstanceContent() {
   }

   public AboutInfo getAbout() {
      return _about;
   }

   public void setAbout(AboutInfo about) {
      _about = about;
   }

   public ManagedObjectReference getRootFolder() {
      return _rootFolder;
   }

   public void setRootFolder(ManagedObjectReference rootFolder) {
      _rootFolder = rootFolder;
   }

   public ManagedObjectReference getPropertyCollector() {
      return _propertyCollector;
   }

   public void setPropertyCollector(ManagedObjectReference propertyCollector) {
      _propertyCollector = propertyCollector;
   }

   public ManagedObjectReference getSessionManager() {
      return _sessionManager;
   }

   public void setSessionManager(ManagedObjectReference sessionManager) {
      _sessionManager = sessionManager;
   }

   public ManagedObjectReference getAuthorizationManager() {
      return _authorizationManager;
   }

   public void setAuthorizationManager(ManagedObjectReference authorizationManager) {
      _authorizationManager = authorizationManager;
   }
}
