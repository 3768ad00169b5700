/*
 * Reads a QS query response and builds one StorageProfileData per "item" element. A StAX walk
 * finds each item, reads its QS id, and passes the reader to
 * StorageProfileHelperImpl.deserializeStorageProfile. That call consumes the profile's config info
 * and the label, VM and disk elements that follow, up to ProfileEnd. Each non-null profile gets
 * the QS id as its managed object id. Any exception is logged and rethrown as a QsQueryException.
 */
package com.vmware.sps.profile;

import com.ctc.wstx.stax.WstxInputFactory;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.qs.QsQueryResultCallback;
import com.vmware.sps.qs.SpsQsProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieve a collection of StorageProfileData from serialized QS document.
 * @see StorageProfileData.
 */
public class StorageProfileExtractor implements
                                             QsQueryResultCallback<StorageProfileData[]> {
   private static final Log _logger =
                               LogFactory.getLog(StorageProfileExtractor.class);

   @Override
   public StorageProfileData[] resolveQueryResult(InputStream stream)
      throws QsQueryException {
      List<StorageProfileData> sps = new ArrayList<StorageProfileData>();
      try {
         WstxInputFactory inputFactory = new WstxInputFactory();
         // External entity support is turned off so that entity references in the QS response are
         // not resolved from outside the document.
         inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,
                                  Boolean.FALSE);
         XMLStreamReader reader = inputFactory.createXMLStreamReader(stream);
         while (reader.hasNext()) {
            if (reader.isStartElement()) {
               String localName = reader.getLocalName();
               if (_logger.isDebugEnabled()) {
                  _logger.debug("StorageProfile:" + "LocalName: " + localName);
               }

               if (localName.equals("item")) {
                  String qsId = SpsQsProvider.parseQSId(reader);
                  if (_logger.isDebugEnabled()) {
                     _logger.debug("StorageProfile:" + "QS-ID: " + qsId);
                  }
                  StorageProfileData data =
                     StorageProfileHelperImpl.deserializeStorageProfile(reader);
                  if (data != null) {
                     // The stored id is the raw QS id, without the "storageProfile-" prefix that
                     // StorageProfileHelperImpl.generateMoId adds.
                     data.setMoId(qsId);
                     sps.add(data);
                  }
               }
            }
            // deserializeStorageProfile stops with the reader on the ProfileEnd start element, so
            // this call steps past it before the next item is looked for.
            reader.next();
         }

         return sps.toArray(new StorageProfileData[sps.size()]);
      } catch (Exception e) {
         _logger
            .error("Getting exception during resolving query result from QS: " +
                   e);
         throw new QsQueryException(
                                    "Getting exception during resolving query result from QS: ",
                                    e);
      }
   }
}
