package com.vmware.sps.util;

import com.vmware.sps.util.impl.VpxdConnection;

/**
 * Connects to the inventory server and then to the query service.
 */
public interface SpsQsConnector {

   /**
    * @return the administrative connection to the inventory server
    */
   VpxdConnection connect() throws Exception;
}
