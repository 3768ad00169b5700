/*
 * Logs in to vpxd as the configured extension and records the vCenter instance UUID in
 * SpsConfiguration. Only then does it create the Query Service client, and it returns the vpxd
 * connection to the caller.
 */
package com.vmware.sps.util.impl;

import com.vmware.sps.qs.SpsQsProvider;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.sps.util.SpsQsConnector;
import com.vmware.vim.binding.vim.ServiceInstanceContent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpsQsConnectorImpl implements SpsQsConnector {
    private static final Log _logger = LogFactory.getLog(SpsQsConnectorImpl.class);

    @Override
    public VpxdConnection connect() throws Exception {
        // Passing true makes a cached connection for this URL check its session and log in again
        // if it is no longer active.
        VpxdConnection vpxdCxn = VpxdConnectionFactory.getAdminConnection(SpsConfiguration.getVpxdUrl(),
                SpsConfiguration.getExtensionKey(), true);
        _logger.info("Connected to vpxd");

        // Load vc server guid
        ServiceInstanceContent sic = vpxdCxn.getServiceContent();
        if (sic != null) {
            String vcServerGuid = sic.getAbout().getInstanceUuid();
            _logger.info("Vpxd InstanceUuid - " + vcServerGuid);
            SpsConfiguration.setVcGuid(vcServerGuid);
        } else {
            // A missing service content leaves the stored GUID unchanged, and the Query Service
            // client is still created.
            _logger.error("Failed to retrieve vpxd instanceUuid: ServiceContent is null");
        }

        // Connect to Query Service
        _logger.info("Connecting to Query Service");
        SpsQsProvider.createClient();
        _logger.info("Connected to Query Service");

        return vpxdCxn;
    }
}
