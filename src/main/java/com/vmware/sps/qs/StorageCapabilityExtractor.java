/*
 * Reads a query-service XML result into StorageCapabilityInfo objects. A StAX reader walks the
 * stream, and at each item element SpsQsProvider.parseQSId moves past the item's start tag and
 * takes the second-last colon-separated part of its id. QsQueryTemplate.deserializeQueryResult
 * then reads the capability information from where the reader stands. Items whose information
 * comes back null are left out.
 */
package com.vmware.sps.qs;

import com.ctc.wstx.stax.WstxInputFactory;
import com.vmware.sps.datastore.StorageCapabilityInfo;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.vim.binding.sps.datastore.StorageLabelCapability;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * StorageCapabilityExtractor is to deserialize the query result returned from QS.
 */
public class StorageCapabilityExtractor implements QsQueryResultCallback<StorageCapabilityInfo[]>{

   private static final Log _logger = LogFactory.getLog(StorageCapabilityExtractor.class);
   
   /**
    * resolveQueryResult is to deserialize the query result returned from QS.
    *
    * @param inputStream
    * @return array of capability infos
    * @throws QsQueryException
    */
   public StorageCapabilityInfo[] resolveQueryResult(InputStream inputStream)
         throws QsQueryException {
      List<StorageCapabilityInfo> capabilityInfoList = new ArrayList<StorageCapabilityInfo>();
      try{
         XMLInputFactory xmlInputFactory = new WstxInputFactory();
         // External entities and DTD handling are both turned off, so no DOCTYPE or entity in the
         // stream is resolved.
         xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
         xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
         XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(inputStream);
         while (xmlStreamReader.hasNext()){
            if (xmlStreamReader.isStartElement()) {
               String localName = xmlStreamReader.getLocalName();
               if (_logger.isDebugEnabled()) {
                  _logger.debug("StorageCapability:LocalName: " + localName); 
               }
               
               // parseQSId leaves the reader on the next start element inside the item; qsId is
               // null if the id attribute is missing or has fewer than two colon-separated parts.
               if (localName.equals("item")) {
                  String qsId = SpsQsProvider.parseQSId(xmlStreamReader);
                  if (_logger.isDebugEnabled()) {
                     _logger.debug("StorageCapability:QS-ID: " + qsId);
                  }
                  // de-serialize the query result.
                  StorageLabelCapability.Information info = QsQueryTemplate.deserializeQueryResult(xmlStreamReader);
                  if (info != null) {
                     capabilityInfoList.add(new StorageCapabilityInfo(info, qsId));
                  }
               }
            }
            xmlStreamReader.next();
         }
         xmlStreamReader.close();
      } catch (Exception e) {
         // Any parse or deserialize failure is wrapped in QsQueryException, and items collected
         // before it are discarded.
         _logger.error("Getting exception during resolving query result from QS:", e);
         throw new QsQueryException("Getting exception during resolving query result from QS: ", e);
      }
      // A stream with no item elements gives a zero-length array, not null.
      return capabilityInfoList.toArray(new StorageCapabilityInfo[capabilityInfoList.size()]);
   }
}
