/*
 * Stand-in for the outside binding type ProxyService: the inventory server's reverse proxy, whose
 * endpointList property lists the registered endpoints.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

import java.io.Serializable;

public interface ProxyService extends ManagedObject {

   void addEndpoint(EndpointSpec spec);

   void removeEndpoint(EndpointSpec spec);

   /** An endpoint: the namespace it serves and how it may be reached. */
   interface EndpointSpec extends Serializable {

      String getServerNamespace();

      void setServerNamespace(String serverNamespace);

      String getAccessMode();

      void setAccessMode(String accessMode);
   }

   /** An endpoint served by a local port. */
   interface LocalServiceSpec extends EndpointSpec {

      Integer getPort();

      void setPort(Integer port);
   }
}
