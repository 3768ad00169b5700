/*
 * Static helpers that run query service queries and convert between managed object references and
 * query service ids. A query is either given as text or looked up by name in the configured query
 * file, has its placeholders rewritten by regex, and runs through SpsQsProvider. The result stream
 * goes to a callback whose value is returned, and the stream is closed afterwards whenever one was
 * obtained. The id helpers build and parse the form urn:vmomi:<type>:<value>:<serverGuid>, and the
 * last two methods unmarshal and marshal VMODL data with the version1 type map.
 */
package com.vmware.sps.qs;

import com.ctc.wstx.stax.WstxOutputFactory;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.binding.sps.version.version1;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.soap.Marshaller;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QsQueryTemplate {
   final private static Log _logger = LogFactory.getLog(QsQueryTemplate.class);

   // separator of the parts of a QS id
   private static final String QS_ID_SEPERATOR = ":"; //$NON-NLS-1$

   /**
    * Shared Woodstox factory; repairing namespaces makes its writers add any namespace
    * declarations the marshaller leaves out.
    */
   private static XMLOutputFactory _outFactory = new WstxOutputFactory();



   static {
      _outFactory.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, true);
   }

   /**
    * Query QS with specified callback.
    *
    */
   public static <T> T queryWithQueryStr(String queryStr,
                                          String[] regexs,
                                          String[] replacements,
                                          QsQueryResultCallback callback,
                                          String productNamespace) throws QsQueryException {
      InputStream is = null;
      try {
         // Pairs regexs[i] with replacements[i] and applies them in order, so later patterns see
         // earlier output; replaceAll treats each pattern as a regex and gives $ and backslash
         // special meaning in the replacement. Example: pattern \$ID with replacement ds-1 turns
         // id = $ID into id = ds-1. Empty arrays leave the query unchanged.
         for (int i = 0; i < regexs.length; i++) {
            queryStr = queryStr.replaceAll(regexs[i], replacements[i]);
         }

         is = SpsQsProvider.executeQueryAndGetInputStream(queryStr, productNamespace, null);
         // Unchecked cast: a wrong T shows up as a ClassCastException where the caller assigns the
         // result, not here.
         return (T) callback.resolveQueryResult(is);
      } finally {
         // Runs whether the query or the callback succeeded or threw; a close failure is only
         // logged, so it never hides the result or the original exception.
         try {
            if (is != null) {
               is.close();
            }
         } catch (Exception e) {
            _logger.error("Shouldn't happen here: got exception when trying to close input stream of " +
                  "SPS Query Service Provider ", e); //$NON-NLS-1$
         }
      }
   }

   /**
    * Same steps as queryWithQueryStr, except that options go to the provider instead of null.
    */
   public static <T> T queryWithQueryStrAndOptions(String queryStr,
         String[] regexs,
         String[] replacements,
         QsQueryResultCallback callback,
         String productNamespace,
         Map<String, Object> options) throws QsQueryException {
      InputStream is = null;
      try {
         for (int i = 0; i < regexs.length; i++) {
            queryStr = queryStr.replaceAll(regexs[i], replacements[i]);
         }

         is = SpsQsProvider.executeQueryAndGetInputStream(queryStr, productNamespace, options);
         return (T) callback.resolveQueryResult(is);
      } finally {
         try {
            if (is != null) {
               is.close();
            }
         } catch (Exception e) {
            _logger.error("Shouldn't happen here: got exception when trying to close input stream of " +
                  "SPS Query Service Provider ", e); //$NON-NLS-1$
         }
      }
   }

   public static <T> T query(String queryName,
                              String[] regexs,
                              String[] replacements,
                              QsQueryResultCallback callback) throws QsQueryException {

      // The product namespace stored with the named query goes along with its text; QueryUnit has
      // already turned a blank namespace into null.
      QueryUnit queryUnit = SpsQsProvider
            .findQueryWithName(SpsConfiguration.getQueryFile(), queryName);
      return queryWithQueryStr(queryUnit.getQueryStr(), regexs, replacements, callback,
            queryUnit.getProductNamespace());
   }

   public static <T> T queryWithOptions(String queryName,
         String[] regexs,
         String[] replacements,
         Map<String, Object> options,
         QsQueryResultCallback callback) throws QsQueryException {
      QueryUnit queryUnit = SpsQsProvider
            .findQueryWithName(SpsConfiguration.getQueryFile(), queryName);
      return queryWithQueryStrAndOptions(queryUnit.getQueryStr(), regexs, replacements, callback,
            queryUnit.getProductNamespace(), options);
   }

   /**
    * Parses an id such as urn:vmomi:Datastore:ds-12:guid-1 into type Datastore, value ds-12 and
    * server guid guid-1. StringTokenizer treats adjacent colons as one separator and ignores
    * tokens after the fifth; fewer than five tokens throws NoSuchElementException.
    */
   public static ManagedObjectReference getMoRefFromQsId(String qsId) {
      ManagedObjectReference moRef = new ManagedObjectReference();
      StringTokenizer tokens = new StringTokenizer(qsId, QS_ID_SEPERATOR);
      // Ignore urn:vmomi:
      tokens.nextToken(); // discard "urn"
      tokens.nextToken(); // discard "vmomi"

      // what follows are <type>:<value>:<serverGuid>
      moRef.setType(tokens.nextToken());
      moRef.setValue(tokens.nextToken());
      moRef.setServerGuid(tokens.nextToken());

      if (_logger.isDebugEnabled()) {
         _logger.debug("[getMoRefFromQsId] MoRef for " + qsId + " is - " + moRef);
      }
      return moRef;
   }

   public static String getQsIdFromMoRef(ManagedObjectReference moRef) {
      StringBuilder qsId = new StringBuilder();
      qsId.append("urn");
      qsId.append(QS_ID_SEPERATOR);
      qsId.append("vmomi");
      qsId.append(QS_ID_SEPERATOR);

      qsId.append(moRef.getType());
      qsId.append(QS_ID_SEPERATOR);
      qsId.append(moRef.getValue());
      qsId.append(QS_ID_SEPERATOR);

      // A reference without a server guid gets the configured VC guid, so the id always has five
      // parts; type VirtualMachine and value vm-7 give urn:vmomi:VirtualMachine:vm-7: followed by
      // that guid.
      if (moRef.getServerGuid() != null) {
         qsId.append(moRef.getServerGuid());
      } else {
         // fall back to the VC guid
         qsId.append(SpsConfiguration.getVcGuid());
      }

      if (_logger.isTraceEnabled()) {
         _logger.trace("[getQsIdFromMoRef] qsId for " + moRef.getValue() + " - "
               + qsId.toString());
      }
      return qsId.toString();
   }

   /**
    * Builds a query service response unmarshaller for version1, reads one object from reader and
    * casts it to whatever T the caller expects.
    */
   @SuppressWarnings("unchecked")
   public static <T> T deserializeQueryResult(XMLStreamReader reader) throws Exception {
      return (T) VmodlContext
            .getContext().createQSResponseUnmarshaller(VmodlVersionMap.Factory
                        .getVmodlVersionMap().getVersion(version1.class), null)
            .unmarshal(null, reader);
   }

   /**
    * Marshals dataObject with the version1 query service marshaller into an in-memory writer and
    * returns the XML text.
    */
   public static String serializeStorageContent(Object dataObject)
                                                throws Exception {
     Marshaller marshaller = VmodlContext.getContext().createQSMarshaller(
               VmodlVersionMap.Factory
                     .getVmodlVersionMap().getVersion(
                           version1.class));
     StringWriter sw = new StringWriter();
     marshaller.marshal(null, dataObject, _outFactory.createXMLStreamWriter(sw));
     return sw.toString();
   }

}
