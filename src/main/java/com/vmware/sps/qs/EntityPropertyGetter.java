package com.vmware.sps.qs;

import com.vmware.sps.fault.QsQueryException;

import java.io.InputStream;
import java.util.List;

/**
 * Gives the trimmed text of the first <code>item</code> of a query result, or null when there is
 * none.
 */
class EntityPropertyGetter implements QsQueryResultCallback<String> {

   @Override
   public String resolveQueryResult(InputStream inputStream) throws QsQueryException {
      // Stops at the first item, so the rest of the result is never parsed. An empty first item
      // gives "", not null.
      List<String> items = ItemContentGetter.readItems(inputStream, true);
      return items.isEmpty() ? null : items.get(0);
   }
}
