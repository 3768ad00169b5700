/*
 * Turns a QS query response into an array of deserialized objects, one per "item" element. A
 * Woodstox StAX reader walks the stream event by event. At each item start it reads the QS id,
 * which is used only for debug logging, and hands the reader to
 * QsQueryTemplate.deserializeQueryResult, keeping only non-null results. Any failure during
 * parsing or deserialization is logged and rethrown as a QsQueryException that wraps the cause.
 */
package com.vmware.sps.pbm.util;

import com.ctc.wstx.stax.WstxInputFactory;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.qs.QsQueryResultCallback;
import com.vmware.sps.qs.QsQueryTemplate;
import com.vmware.sps.qs.SpsQsProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieve the serialized object from QS
 */
public class SerializedObjectExtractor implements
                                      QsQueryResultCallback<Object[]>
{
   private static final Log _logger =
      LogFactory.getLog(SerializedObjectExtractor.class);

   @Override
   public Object[] resolveQueryResult(InputStream stream)
      throws QsQueryException
   {
      List<Object> objects = new ArrayList<Object>();
      try {
         WstxInputFactory inputFactory = new WstxInputFactory();
         // Turning off external entity support stops the parser from fetching or expanding
         // external entities named in the response.
         inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,
                                  Boolean.FALSE);
         XMLStreamReader reader = inputFactory.createXMLStreamReader(stream);
         while(reader.hasNext())
         {
            // Only start elements are inspected; every other event, including the initial document
            // event, falls through to reader.next().
            if(reader.isStartElement()) {
               String localName = reader.getLocalName();
               if(_logger.isDebugEnabled()) {
                  _logger.debug("LocalName: "+localName);
               }

               if (localName.equals("item")) {
                  String qsId = SpsQsProvider.parseQSId(reader);
                  if(_logger.isDebugEnabled()) {
                     _logger.debug("QS-ID: "+qsId);
                  }
                  Object obj = QsQueryTemplate.deserializeQueryResult(reader);
                  // A null result is dropped, so three items with one null deserialization give a
                  // two-element array, and a response with no items gives an empty array.
                  if(obj != null) {
                     objects.add(obj);
                  }
               }
            }
            reader.next();
         }

         return objects.toArray(new Object[objects.size()]);
      } catch(Exception e) {
         _logger.error("Getting exception during resolving query result" +
                       " from QS: " + e);
         throw new QsQueryException("Getting exception during resolving query"+
                                     " result from QS: ", e);
      }
   }
}
