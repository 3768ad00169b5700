package com.vmware.sps.qs;

import com.ctc.wstx.stax.WstxInputFactory;
import com.vmware.sps.fault.QsQueryException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gives the text of every <code>item</code> of a query result, in order and trimmed. Never null:
 * no items give an empty array.
 */
public class ItemContentGetter implements QsQueryResultCallback<String[]> {
   private static final Log _logger = LogFactory.getLog(ItemContentGetter.class);

   private static final String ITEM = "item";

   @Override
   public String[] resolveQueryResult(InputStream inputStream) throws QsQueryException {
      List<String> items = readItems(inputStream, false);
      return items.toArray(new String[items.size()]);
   }

   /**
    * Reads the text of the items of a query result: all character data inside each
    * <code>item</code> element, trimmed.
    *
    * @param firstOnly true to stop after the first item
    */
   static List<String> readItems(InputStream inputStream, boolean firstOnly)
         throws QsQueryException {
      List<String> items = new ArrayList<String>();
      try {
         XMLStreamReader reader = createReader(inputStream);
         StringBuilder text = null;
         // depth of the reader inside the current item; 0 when outside any item
         int depth = 0;
         while (reader.hasNext()) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
               // Elements nested in an item, an inner item included, only deepen the count. The
               // item ends at its own end tag, and their text joins its text.
               if (depth > 0) {
                  depth++;
               } else if (ITEM.equals(reader.getLocalName())) {
                  depth = 1;
                  text = new StringBuilder();
               }
            } else if (event == XMLStreamConstants.END_ELEMENT && depth > 0) {
               depth--;
               if (depth == 0) {
                  // Only whitespace at the ends is cut: "<item> a<b>c</b> </item>" gives "ac".
                  items.add(text.toString().trim());
                  if (firstOnly) {
                     // The rest of the stream stays unread; the reader is still closed below.
                     break;
                  }
               }
            } else if (depth > 0 && (event == XMLStreamConstants.CHARACTERS
                  || event == XMLStreamConstants.CDATA || event == XMLStreamConstants.SPACE)) {
               text.append(reader.getText());
            }
         }
         reader.close();
      } catch (Exception e) {
         _logger.error("Fail to resolve query result: " + e);
         throw new QsQueryException("Getting exception during resolving query result from QS: ", e);
      }
      return items;
   }

   static XMLStreamReader createReader(InputStream inputStream) throws Exception {
      XMLInputFactory inputFactory = new WstxInputFactory();
      // Entities and DTDs in the result are not processed, so the parser does not fetch what a DTD
      // or external entity names.
      inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
      return inputFactory.createXMLStreamReader(inputStream);
   }
}
