package com.vmware.sps.qs;

import com.vmware.sps.fault.QsQueryException;

import java.io.InputStream;
import java.util.List;

/**
 * Tells from a query result whether an entity exists or a condition holds: false when the first
 * <code>item</code> reads "false" (in any case), true for any other first item. A result without
 * items gives false, or null when so constructed.
 */
public class EntityValidnessChecker implements QsQueryResultCallback<Boolean> {

   private final boolean _nullWhenEmpty;

   public EntityValidnessChecker() {
      this(false);
   }

   /**
    * @param nullWhenEmpty true to answer null instead of false for a result without items
    */
   public EntityValidnessChecker(boolean nullWhenEmpty) {
      _nullWhenEmpty = nullWhenEmpty;
   }

   @Override
   public Boolean resolveQueryResult(InputStream inputStream) throws QsQueryException {
      List<String> items = ItemContentGetter.readItems(inputStream, true);
      if (items.isEmpty()) {
         // The no-argument constructor picks false here, so "no items" and a "false" item look the
         // same to its callers.
         return _nullWhenEmpty ? null : Boolean.FALSE;
      }
      // Texts are already trimmed, so " False " gives false, while "", "0" or "no" give true.
      return Boolean.valueOf(!"false".equalsIgnoreCase(items.get(0)));
   }
}
