/*
 * Ensures the vpxd reverse proxy has an endpoint for the /sps namespace that points at the local
 * web server port. checkAndRegisterProxyEndPoint reads ProxyService.endpointList through the
 * property collector and removes /sps entries whose port or access mode differ. It then adds a
 * fresh local-service entry unless a matching one is still present. main runs the same check on
 * its own, using an admin connection built from SpsConfiguration, and clears the connection
 * factory afterwards.
 */
package com.vmware.sps;

import com.vmware.sps.fault.VcRegistrationException;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.sps.util.impl.VpxdConnection;
import com.vmware.sps.util.impl.VpxdConnectionFactory;
import com.vmware.vim.binding.impl.vim.ProxyService_Impl;
import com.vmware.vim.binding.vim.ProxyService;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StorageVcRegistration {

   private static final Log _logger = LogFactory.getLog(StorageVcRegistration.class);
   /**
    * Namespace matched against existing endpoints and given to any new one.
    */
   private static final String SPS_PROXY_NAMESPACE = "/sps";

   private Integer _webServerPort;
   private VpxdConnection _adminCxn;

   public StorageVcRegistration(Integer webServerPort, VpxdConnection adminCxn) {
      _webServerPort = webServerPort;
      _adminCxn = adminCxn;
   }

   public void checkAndRegisterProxyEndPoint() {

      try {
         final ManagedObjectReference proxyService = _adminCxn
               .getInternalServiceContent().getProxyService();

         final ManagedObjectReference propColl = _adminCxn
               .getServiceContent().getPropertyCollector();

         boolean foundProxy = false;

         /*
          * Get the ProxyService MoRef and create a filter on endpointList.
          */
         // Create filter spec
         final PropertyCollector.FilterSpec pfSpec = new PropertyCollector.FilterSpec();
         final PropertyCollector.PropertySpec pSpec = new PropertyCollector.PropertySpec();
         final PropertyCollector.ObjectSpec oSpec = new PropertyCollector.ObjectSpec();

         // Requests only endpointList of the ProxyService object rather than all of its
         // properties.
         pSpec.setAll(false);
         pSpec.setType(VmodlTypeMap.Factory.getTypeMap().getVmodlType("ProxyService").getTypeName());
         pSpec.setPathSet(new String[] {"endpointList"});
         oSpec.setObj(proxyService);
         pfSpec.setObjectSet(new PropertyCollector.ObjectSpec[] {oSpec});
         pfSpec.setPropSet(new PropertyCollector.PropertySpec[] {pSpec});

         final PropertyCollector pcStub = _adminCxn.createStub(PropertyCollector.class,
               propColl);

         final PropertyCollector.ObjectContent[] objContent = pcStub
               .retrieveContents(new PropertyCollector.FilterSpec[] {pfSpec});
         final ProxyService proxy = _adminCxn.createStub(ProxyService.class,
               proxyService);
         // A null result skips the scan, leaving foundProxy false so a new endpoint is added.
         if (objContent == null) {
            // no object retrieved
            if (_logger.isDebugEnabled()) {
               _logger.debug("No objects retrieved for ProxyService.endpointList");
            }
         } else {
            // Only the first object and first property are read, since the filter names one object
            // and one path.
            final DynamicProperty[] props = objContent[0].getPropSet();
            if (props == null) {
               // no properties retrieved
               _logger.error("No properties retrieved for ProxyService.endpointList");
               throw new VcRegistrationException("No properties retrieved for ProxyService.endpointList");
            }

            final ProxyService.EndpointSpec[] endpoints =
                  (ProxyService.EndpointSpec[]) props[0].getVal();
            if (_logger.isDebugEnabled()) {
               _logger.debug("Count of retrieved endpoints = " + endpoints.length);
            }

            // Stale /sps entries met before a valid one are removed, and the scan stops at the
            // first valid entry. Example: with port 8190 configured, an /sps entry on 8080 is
            // removed, while an /sps entry on 8190 with httpsWithRedirect ends the loop.
            for (int i = 0; i < endpoints.length; i++) {
               if (endpoints[i].getServerNamespace().equals(SPS_PROXY_NAMESPACE)) {
                  // Already registered.
                  if (isValidEndPoint(endpoints[i])) {
                     foundProxy = true;
                     break;
                  } else {
                     if (_logger.isDebugEnabled()) {
                        _logger.debug("Found already registered proxy endpoint " + endpoints[i]
                              + " with wrong configuration");
                     }
                     proxy.removeEndpoint(endpoints[i]);
                  }
               }
            }
         }

         if (foundProxy) {
            _logger.info("Proxy endpoint already registered.");
         } else {
            // Need to register.
            final ProxyService.EndpointSpec epSpec = getSpec();
            proxy.addEndpoint(epSpec);
            _logger.info("Proxy endpoint registered successfully.");
         }
      } catch (VcRegistrationException e) {
         throw e;
      } catch (Exception e) {
         _logger.error("Register reverse proxy endpoint for SPS failed: " + e);

         throw new VcRegistrationException("Register reverse proxy endpoint for SPS failed: ", e);
      }
   }

   private ProxyService.LocalServiceSpec getSpec() {
      final ProxyService.LocalServiceSpec spec = new ProxyService_Impl.LocalServiceSpecImpl();
      spec.setPort(_webServerPort);
      spec.setAccessMode("httpsWithRedirect");
      spec.setServerNamespace(SPS_PROXY_NAMESPACE);
      return spec;
   }

   /**
    * Returns true for any other namespace. For /sps the spec must be a LocalServiceSpec whose port
    * equals _webServerPort and whose access mode is httpsWithRedirect, so a non-local spec in /sps
    * is invalid.
    */
   private boolean isValidEndPoint(ProxyService.EndpointSpec eSpec) {

      boolean isValid = false;

      if (SPS_PROXY_NAMESPACE.equals(eSpec.getServerNamespace())) {
         if (eSpec instanceof ProxyService.LocalServiceSpec) {
            final ProxyService.LocalServiceSpec lEpSpec = (ProxyService.LocalServiceSpec) eSpec;
            if (_webServerPort.intValue() == lEpSpec.getPort()
                  && "httpsWithRedirect".equals(
                        eSpec.getAccessMode())) {
               isValid = true;
            }
         }
      } else {
         /*
          * Not same namespace
          */
         isValid = true;
      }

      return isValid;
   }

   public static void main(String[] args) {
      // Loads the vim and sps binding packages so that the type map lookup and the stubs used by
      // the check can resolve their types.
      VmodlContext
            .initContext(new String[] {"com.vmware.vim.binding.vim", "com.vmware.vim.binding.sps"});

      try {

         final String vpxdUrl = SpsConfiguration.getVpxdUrl();
         final String extKey = SpsConfiguration.getExtensionKey();
         final String certFile = SpsConfiguration.getCertFile();

         final Integer webServerPort = SpsConfiguration.getWebServerPort();

         _logger.info("certFile='" + certFile + "'");

         final VpxdConnection adminCxn = VpxdConnectionFactory.getAdminConnection(vpxdUrl, extKey,
               true);

         final StorageVcRegistration vcReg = new StorageVcRegistration(webServerPort, adminCxn);
         vcReg.checkAndRegisterProxyEndPoint();

         _logger.info("Successfully register reverse proxy endpoint for SPS");
      } catch (VcRegistrationException e) {
         throw e;
      } catch (Exception e) {
         _logger.error("Register reverse proxy endpoint for SPS failed: " + e);

         throw new VcRegistrationException("Register reverse proxy endpoint for SPS failed: ", e);
      } finally {
         // Runs on both the success and the failure path.
         VpxdConnectionFactory.clear();
      }
   }
}
