/*
 * Stand-in for the outside binding type CapabilityBasedProfileCreateSpec: what a new capability
 * based profile is made from (name, description, resource type and constraints).
 */
package com.vmware.vim.binding.pbm.profile;

import java.io.Serializable;

public class CapabilityBasedProfileCreateSpec implements Serializable {

   private static final long serialVersionUID = 1L;

   private String _name;
   private String _description;
   private ResourceType _resourceType;
   private CapabilityConstraints _constraints;

   public CapabilityBasedProfileCreateSpec() {
   }

   public CapabilityBasedProfileCreateSpec(String name, String description,
         ResourceType resourceType, CapabilityConstraints constraints) {
      _name = name;
      _description = description;
      _resourceType = resourceType;
      _constraints = constraints;
   }

   public String getName() {
      return _name;
   }

   public void setName(String name) {
      _name = name;
   }

   public String getDescription() {
      return _description;
   }

   public void setDescription(String description) {
      _description = description;
   }

   public ResourceType getResourceType() {
      return _resourceType;
   }

   public void setResourceType(ResourceType resourceType) {
      _resourceType = resourceType;
   }

   public CapabilityConstraints getConstraints() {
      return _constraints;
   }

   public void setConstraints(CapabilityConstraints constraints) {
      _constraints = constraints;
   }
}
