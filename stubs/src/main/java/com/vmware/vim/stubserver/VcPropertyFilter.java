/*
 * Stand-in program part (the inventory server and query service can't be had): a filter of the
 * stand-in inventory server's property collector.
 */
package com.vmware.vim.stubserver;

import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * Made by createFilter for one session, with the version of its creation; served until it is
 * destroyed or its session ends.
 */
final class VcPropertyFilter extends ManagedObjectBase implements PropertyCollector.Filter {

   private final VcPropertyCollector _propertyCollector;
   private final String _sessionKey;
   private final PropertyCollector.FilterSpec _spec;
   private final long _createdVersion;

   /**
    * partialUpdates from createFilter is not kept, unlike vSphere's filter, which exposes it.
    */
   VcPropertyFilter(String moId, String instanceUuid, VcPropertyCollector propertyCollector,
         String sessionKey, PropertyCollector.FilterSpec spec, long createdVersion) {
      super(moId, instanceUuid);
      _propertyCollector = propertyCollector;
      _sessionKey = sessionKey;
      _spec = spec;
      _createdVersion = createdVersion;
   }

   @Override
   public void destroy() {
      _propertyCollector.destroyFilter(this);
   }

   String getSessionKey() {
      return _sessionKey;
   }

   PropertyCollector.FilterSpec getSpec() {
      return _spec;
   }

   long getCreatedVersion() {
      return _createdVersion;
   }
}
