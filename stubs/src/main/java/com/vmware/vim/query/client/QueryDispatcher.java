/*
 * Stand-in for the outside interface com.vmware.vim.query.client.QueryDispatcher: runs queries on
 * the query service and reads providers' change feeds. A managed object, so the client reaches the
 * query service stand-in through a remote-call stub.
 */
package com.vmware.vim.query.client;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.core.provider.pull.PullAtomFeed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * Runs queries on the query service.
 */
public interface QueryDispatcher extends ManagedObject {

   /**
    * @param query the query text
    * @param options query options keyed by {@link QueryOption} or internal option name
    * @return the serialized result
    */
   QueryResponse query(String query, Map<String, Object> options) throws ClientException;

   /**
    * @param providerName the provider whose feed is read
    * @param startSequence the generation already seen; 0 for the whole feed
    * @return the changes after that generation
    * @throws com.vmware.vim.query.client.exception.ValidationException when the sequence is
    *         not known (any more)
    */
   PullAtomFeed getProviderFeed(String providerName, long startSequence) throws ClientException;

   /**
    * Query option keys, used by name. TARGET_SPECIFIC_PRODUCT (String): product whose data is
    * queried; TARGET_SPECIFIC_UUID (String): provider whose data is queried; FEDERATED
    * (Boolean): query other query services too.
    */
   enum QueryOption {
      TARGET_SPECIFIC_PRODUCT,
      TARGET_SPECIFIC_UUID,
      FEDERATED
   }

   /**
    * The serialized result of a query (UTF-8 XML).
    */
   class QueryResponse implements Serializable {
      private static final long serialVersionUID = 1L;

      private final byte[] _response;

      public QueryResponse(byte[] response) {
         _response = response;
      }

      /**
       * @return a new stream over the result
       */
      public InputStream getResponseStream() {
         return new ByteArrayInputStream(_response);
      }
   }
}
