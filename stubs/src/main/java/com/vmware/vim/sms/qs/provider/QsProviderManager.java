/*
 * Stand-in for the outside storage monitoring container's QsProviderManager: publishes
 * storage-provider documents to the query service.
 */
package com.vmware.vim.sms.qs.provider;

import com.vmware.vim.query.client.exception.ClientException;

import java.net.URI;

import org.w3c.dom.Document;

public interface QsProviderManager {

   /**
    * Stores the document under its query-service id for the provider, replacing the one there.
    */
   void addContent(Document document, URI qsId, String providerUid) throws ClientException;
}
