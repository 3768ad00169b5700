/*
 * Stand-in for the outside profile-based management container's QsUtils: helpers for the queries
 * it sends to the query service.
 */
package com.vmware.pbm.qs;

import com.vmware.vim.query.client.QueryDispatcher;

import java.util.HashMap;
import java.util.Map;

public final class QsUtils {

   private QsUtils() {
   }

   /**
    * @return query options that aim a query at one provider of a product; a null argument leaves
    *         its option unset
    */
   public static Map<String, Object> buildQueryOptions(String product, String providerId) {
      Map<String, Object> options = new HashMap<String, Object>();
      if (product != null) {
         options.put(QueryDispatcher.QueryOption.TARGET_SPECIFIC_PRODUCT.name(), product);
      }
      if (providerId != null) {
         options.put(QueryDispatcher.QueryOption.TARGET_SPECIFIC_UUID.name(), providerId);
      }
      return options;
   }
}
