/*
 * Stand-in for the outside binding type CapabilityObjectMetadataInfo: the capability schemas
 * registered for one resource type.
 */
package com.vmware.vim.binding.pbm.capability.provider;

import java.io.Serializable;

public class CapabilityObjectMetadataInfo implements Serializable {

   private static final long serialVersionUID = 1L;

   private String _resourceType;
   private CapabilityObjectSchema[] _schema;

   public CapabilityObjectMetadataInfo() {
   }

   public CapabilityObjectMetadataInfo(String resourceType, CapabilityObjectSchema[] schema) {
      _resourceType = resourceType;
      _schema = schema;
   }

   public String getResourceType() {
      return _resourceType;
   }

   public void setResourceType(String resourceType) {
      _resourceType = resourceType;
   }

   public CapabilityObjectSchema[] getSchema() {
      return _schema;
   }

   public void setSchema(CapabilityObjectSchema[] schema) {
      _schema = schema;
   }
}
