/*
 * Stand-in for the outside storage monitoring container's QsProviderManagerImpl.
 */
package com.vmware.vim.sms.qs.provider;

import java.net.URI;

import org.w3c.dom.Document;

/**
 * Query-service seam: publishing fails until the query-service part is written.
 */
public class QsProviderManagerImpl implements QsProviderManager {

   public QsProviderManagerImpl() {
   }

   @Override
   public void addContent(Document document, URI qsId, String providerUid) {
      throw new UnsupportedOperationException("needs the query service");
   }
}
