/*
 * Stand-in for the outside storage monitoring container's QsProviderManagerImpl: publishes
 * storage-provider documents to the query service through the container's client.
 */
package com.vmware.vim.sms.qs.provider;

import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.sms.util.SmsLocalService;

import java.net.URI;

import org.w3c.dom.Document;

public class QsProviderManagerImpl implements QsProviderManager {

   public QsProviderManagerImpl() {
   }

   /**
    * Posts the document as a CREATE of the provider's feed, which stores it under the id or
    * replaces the one stored there.
    */
   @Override
   public void addContent(Document document, URI qsId, String providerUid) throws ClientException {
      SmsLocalService.getInstance().getQsConnection().post(providerUid, qsId, document);
   }
}
