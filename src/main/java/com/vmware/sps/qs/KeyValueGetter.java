/*
 * Turns an XML query result into a key-to-value map by walking StAX events from the reader that
 * ItemContentGetter.createReader builds. The inItem flag marks whether the reader is inside an
 * item. Key and value are cleared when an item starts and stored as a pair when it ends. Any
 * failure while reading is logged and rethrown as QsQueryException.
 */
package com.vmware.sps.qs;

import com.vmware.sps.fault.QsQueryException;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gives the pairs of a query result whose items read
 * <code>&lt;item&gt;&lt;key&gt;K&lt;/key&gt;&lt;value&gt;V&lt;/value&gt;&lt;/item&gt;</code>, as a
 * modifiable map of trimmed texts. An item without a key is skipped; a missing value is "".
 */
public class KeyValueGetter implements QsQueryResultCallback<Map<String, String>> {
   private static final Log _logger = LogFactory.getLog(KeyValueGetter.class);

   private static final String ITEM = "item";
   private static final String KEY = "key";
   private static final String VALUE = "value";

   @Override
   public Map<String, String> resolveQueryResult(InputStream inputStream)
         throws QsQueryException {
      Map<String, String> result = new HashMap<String, String>();
      try {
         XMLStreamReader reader = ItemContentGetter.createReader(inputStream);
         boolean inItem = false;
         String key = null;
         String value = null;
         while (reader.hasNext()) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
               String name = reader.getLocalName();
               // Key and value elements count only inside an item; outside one they are ignored.
               if (!inItem) {
                  if (ITEM.equals(name)) {
                     inItem = true;
                     key = null;
                     value = null;
                  }
               } else if (KEY.equals(name)) {
                  // getElementText reads up to the matching end tag and throws on a nested
                  // element, which fails the whole result.
                  key = reader.getElementText().trim();
               } else if (VALUE.equals(name)) {
                  value = reader.getElementText().trim();
               }
            } else if (event == XMLStreamConstants.END_ELEMENT && inItem
                  && ITEM.equals(reader.getLocalName())) {
               inItem = false;
               if (key != null) {
                  // A repeated key overwrites the earlier pair; items keyed "a" with values "1"
                  // then "2" leave a=2.
                  result.put(key, value == null ? "" : value);
               }
            }
         }
         reader.close();
      } catch (Exception e) {
         _logger.error("Fail to resolve query result: " + e);
         throw new QsQueryException("Getting exception during resolving query result from QS: ", e);
      }
      return result;
   }
}
