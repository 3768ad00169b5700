/*
 * Stand-in program part (the inventory server and query service can't be had): the stand-in
 * inventory server's ProxyService, keeping the endpoints added to it.
 */
package com.vmware.vim.stubserver;

import com.vmware.vim.binding.vim.ProxyService;
import com.vmware.vim.binding.vim.fault.AlreadyExists;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Endpoints are kept as they were added (so a LocalServiceSpec stays one), one per server
 * namespace, for the life of the server. Each change is reported to the property collector.
 */
final class VcProxyService extends ManagedObjectBase implements ProxyService {

   static final String MOID = "ProxyService";

   private static Log _logger = LogFactory.getLog(VcProxyService.class);

   private final Sessions _sessions;
   private final List<EndpointSpec> _endpoints = new ArrayList<EndpointSpec>();
   private volatile VcPropertyCollector _propertyCollector;

   VcProxyService(String instanceUuid, Sessions sessions) {
      super(MOID, instanceUuid);
      _sessions = sessions;
   }

   /** The collector is told of every change of endpointList. */
   void setPropertyCollector(VcPropertyCollector propertyCollector) {
      _propertyCollector = propertyCollector;
   }

   @Override
   public void addEndpoint(EndpointSpec spec) {
      _sessions.requireCurrent(_getRef());
      if (spec == null || spec.getServerNamespace() == null) {
         throw new InvalidArgument("spec");
      }
      synchronized (_endpoints) {
         for (EndpointSpec endpoint : _endpoints) {
            if (endpoint.getServerNamespace().equals(spec.getServerNamespace())) {
               throw new AlreadyExists(spec.getServerNamespace());
            }
         }
         _endpoints.add(spec);
      }
      _logger.info("Endpoint added: " + describe(spec));
      changed();
   }

   @Override
   public void removeEndpoint(EndpointSpec spec) {
      _sessions.requireCurrent(_getRef());
      if (spec == null || spec.getServerNamespace() == null) {
         throw new InvalidArgument("spec");
      }
      boolean removed = false;
      synchronized (_endpoints) {
         for (Iterator<EndpointSpec> it = _endpoints.iterator(); it.hasNext();) {
            if (it.next().getServerNamespace().equals(spec.getServerNamespace())) {
               it.remove();
               removed = true;
            }
         }
      }
      if (!removed) {
         throw new InvalidArgument("spec");
      }
      _logger.info("Endpoint removed: " + describe(spec));
      changed();
   }

   /** @return the endpoints, in the order they were added */
   EndpointSpec[] getEndpointList() {
      synchronized (_endpoints) {
         return _endpoints.toArray(new EndpointSpec[0]);
      }
   }

   private void changed() {
      VcPropertyCollector propertyCollector = _propertyCollector;
      if (propertyCollector != null) {
         propertyCollector.objectChanged(_getRef());
      }
   }

   private static String describe(EndpointSpec spec) {
      String text = spec.getServerNamespace() + " (" + spec.getAccessMode();
      if (spec instanceof LocalServiceSpec) {
         text += ", port " + ((LocalServiceSpec) spec).getPort();
      }
      return text + ")";
   }
}
