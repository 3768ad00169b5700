package com.vmware.sps.qs;

import com.ctc.wstx.stax.WstxInputFactory;
import com.vmware.sps.fault.QsQueryException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * StorageDataExtractor is to deserialize the query result returned from QS.
 * 
 * @param <T>
 */
public class StorageDataExtractor<T> implements QsQueryResultCallback<List<T>> {

   private static final Log _logger = LogFactory.getLog(StorageDataExtractor.class);
   /**
    * When true, parsing stops after the first item, even if that item deserialized to null.
    */
   private boolean _isOnlyOneValidItem = false;

   /**
    * Constructor
    * 
    * @param isOnlyOneValidItem
    *           - True if only the first item of the resultset is needed.
    */
   public StorageDataExtractor(boolean isOnlyOneValidItem) {
      _isOnlyOneValidItem = isOnlyOneValidItem;
   }

   /**
    * resolveQueryResult is to deserialize the query result returned from QS.
    * 
    * @param inputStream
    * @return List of deserialized items
    * @throws QsQueryException
    */
   public List<T> resolveQueryResult(InputStream inputStream) throws QsQueryException {
      List<T> resultList = new ArrayList<T>();
      try {
         XMLInputFactory xmlInputFactory = new WstxInputFactory();
         xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
         xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
         XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(inputStream);
         while (xmlStreamReader.hasNext()) {
            if (xmlStreamReader.isStartElement()) {
               String localName = xmlStreamReader.getLocalName();

               if (localName.equals("item")) {
                  // Called only to advance the reader to the item's content, and its result is
                  // discarded. A missing id still returns null without stopping parsing.
                  SpsQsProvider.parseQSId(xmlStreamReader);
                  // de-serialize the query result.
                  T dataInfo = QsQueryTemplate
                        .deserializeQueryResult(xmlStreamReader);
                  // A null result is added as a null element, unlike the capability extractor,
                  // which skips nulls.
                  resultList.add(dataInfo);
                  // if only need one info.
                  if (_isOnlyOneValidItem) {
                     // This break skips the final next() call, so the rest of the stream is left
                     // unread; the reader is closed below.
                     break;
                  }
               }
            }
            xmlStreamReader.next();
         }
         xmlStreamReader.close();
      } catch (Exception e) {
         _logger.error("Fail to resolve query result: " + e);
         throw new QsQueryException("Getting exception during resolving query result from QS: ", e);
      }
      return resultList;
   }

}
