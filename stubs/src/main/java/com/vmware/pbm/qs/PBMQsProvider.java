/*
 * Stand-in for the outside profile-based management container's PBMQsProvider: a named provider
 * through which the container publishes small pieces of content (such as whether the upgrade of
 * old data is still required).
 */
package com.vmware.pbm.qs;

import com.vmware.pbm.app.PbmLocalService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PBMQsProvider {

   private static Log _logger = LogFactory.getLog(PBMQsProvider.class);

   private final String _name;
   private final boolean _register;

   /**
    * @param name the provider name
    * @param register whether the provider is to be registered with the query service when it is
    *        not yet
    */
   public PBMQsProvider(String name, boolean register) {
      _name = name;
      _register = register;
   }

   /**
    * Records the content in the container's state.
    * Query-service seam: publishing the content to the query service (registering this provider
    * first when _register is set) belongs here; until then the content lives in memory only.
    */
   public void addContent(String id, String type, String content) {
      PbmLocalService.getInstance().recordQsContent(_name, id, type, content);
      if (_logger.isDebugEnabled()) {
         _logger.debug("Provider " + _name + " (register: " + _register + ") recorded " + id
               + " = " + content);
      }
   }
}
