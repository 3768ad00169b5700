/*
 * Stand-in for the outside binding type ResourceType: the resource kind a profile applies to.
 */
package com.vmware.vim.binding.pbm.profile;

import java.io.Serializable;

public class ResourceType implements Serializable {

   private static final long serialVersionUID = 1L;

   private String _resourceType;

   public ResourceType() {
   }

   public ResourceType(String resourceType) {
      _resourceType = resourceType;
   }

   public String getResourceType() {
      return _resourceType;
   }

   public void setResourceType(String resourceType) {
      _resourceType = resourceType;
   }
}
