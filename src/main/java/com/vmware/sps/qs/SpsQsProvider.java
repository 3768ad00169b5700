package com.vmware.sps.qs;

import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.fault.QsRegistrationException;
import com.vmware.sps.util.ProxyStrategy;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.sps.util.XmlParser;
import com.vmware.sps.util.impl.ServiceProxyFactory;
import com.vmware.sps.util.impl.VpxdConnectionFactory;
import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.binding.dataservice.provider.ProviderManager;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.impl.dataservice.provider.ProviderConfigurationImpl;
import com.vmware.vim.query.client.QueryDispatcher;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.client.provider.AtomFeedPoster;
import com.vmware.vim.query.client.provider.impl.FeedFactory;
import com.vmware.vim.query.core.provider.AtomFeedEntry;
import com.vmware.vim.query.core.provider.pull.PullAtomFeed;
import com.vmware.vim.query.core.provider.push.PushAtomFeed;
import com.vmware.vim.query.core.provider.push.PushAtomFeedEntry;
import com.vmware.vim.storage.common.util.UUIDFactory;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * SpsQsProvider Class is a wrapper to interface with QS (Query Service) from SPS.
 */
public class SpsQsProvider {

   /** QS used ":" as a delimit. **/
   private static final String QS_DELIMITER = ":";
   
   /** 
    * Product name used for SPS registration. 
    **/
   private static final String PRODUCT_NAME = "SPS";
   
   /** product type "atom_post" is used as provider kind for atom post. **/
   private static final String PRODUCT_TYPE = "atom_post";

   /**
    * Stays null until createClient runs; every method that resolves a service through it depends
    * on createClient having been called first.
    */
   private static ProxyStrategy _proxyStrategy = null;
   
   /** The SPS schema for QS queries. **/
   private static final String SCHEMA_PATH = "com/vmware/sps/qs/schema/schema.xsd";
   
   /** property file name **/
   private static final String PROPERTY_FILE_NAME ="sps.properties";
   
   /** property of server guid to be updated for automatic updating of server guid*/
   private static final String PROPERTY_SERVER_GUID_KEY ="sps.serverGuid";
   
   /** default property of server guid to be replaced by server guid*/
   private static final String PROPERTY_SERVER_GUID_DEFAULT="##SPS_SERVER_GUID##";
   
   private static Log _logger = LogFactory.getLog(SpsQsProvider.class);

	/**
	 * Initiate ProxyStrategy to query and register/unregister from QS  
	 * @return
	 */
	public static ProxyStrategy createClient() {
	   // Assigns the shared static strategy, so later calls to executeQuery, register, unregister,
	   // createAtomFeed and the getters all go through this instance.
	   _proxyStrategy = QsProxyStrategy.getInstance();
		return _proxyStrategy;
	}

	   
   /**
    * execute query to QS
    * @param queryString: 
    *                querystring is the query xml string
    * @param productNamespace: 
    *                target product of the query, may be null.
    * @param options: 
    *                additional query options, may be null.
    * @return
    * @throws ClientException 
    */
   private static QueryDispatcher.QueryResponse executeQuery(String queryString, 
                                                             String productNamespace,
                                                             Map<String, Object> options) throws ClientException {
      // Resolves the dispatcher through the shared strategy on each call, so createClient must
      // have run before any query.
      QueryDispatcher qsClient =  ServiceProxyFactory.getServiceObject(
            QueryDispatcher.class, "QueryDispatcher", _proxyStrategy);
      
      // Starts a fresh map on each call, so the caller's options map is never modified.
      Map<String, Object> qryOptions = new HashMap<String, Object>();
      if (productNamespace != null) {
         // A null productNamespace leaves this option unset rather than mapping it to null.
         qryOptions.put(QueryDispatcher.QueryOption.TARGET_SPECIFIC_PRODUCT.name(), productNamespace);
      }
      // Set federated query to false
      qryOptions.put(QueryDispatcher.QueryOption.FEDERATED.name(), false);
      
      // Caller options are copied last, so they override the product target and the federated flag
      // set above.
      if (options != null) {
         for (Map.Entry<String, Object> entry : options.entrySet()) {
            qryOptions.put(entry.getKey(), entry.getValue());
         }
      }

      return qsClient.query(queryString, qryOptions);
   }
  

   /**
    * execute query with SPS API and get the stream
    */
   public static InputStream executeQueryAndGetInputStream(String queryString,
                                                            String productNamespace,
                                                            Map<String,Object> options
                                                           ) throws QsQueryException {
      QueryDispatcher.QueryResponse qryResp;
      try {
         qryResp = executeQuery(queryString, productNamespace, options);
         InputStream inStream = qryResp.getResponseStream();
         String inputLine;
         StringBuffer response = new StringBuffer();
         try {
            // Lines are joined with no separator, so line breaks in the response are dropped. This
            // is harmless for XML between tags but changes any text that spans lines.
            BufferedReader reader = new BufferedReader(
                  new InputStreamReader(inStream, "UTF-8"));
            while ((inputLine = reader.readLine()) != null) {
               response.append(inputLine);
            }
         }
         finally{
             // The service stream is closed even if reading fails, and the bytes are replayed from
             // memory, so the caller gets a stream that no longer holds the connection.
             inStream.close();
         }
         return new ByteArrayInputStream(response.toString().getBytes("UTF-8"));
      } catch (ClientException e) {
         _logger.error("Executing query failed: " + e);
         throw new QsQueryException("Executing query failed: ", e);
      } catch (IOException e) {
          _logger.error("Executing query failed: " + e);
          throw new QsQueryException("Executing query failed: ", e);
      }
   }
      
   /**
    * Looks up the child named by querySelectionNode under the root Queries element, e.g. "Foo"
    * reads /Queries/Foo, and returns its productNamespace and queryStr. Any parse or lookup
    * failure becomes a QsQueryException.
    */
   public static QueryUnit findQueryWithName(String queryFilePath, String querySelectionNode)
                                                            throws QsQueryException {
      try {
         XmlParser xmlParser = new XmlParser();
         xmlParser.loadResource(queryFilePath);
         // get the query element which query information under specific queryName.
         String queryNodePath = "/Queries/" + querySelectionNode;
         Node queryNode = xmlParser.getNode(queryNodePath, null);
         String productNamespace = xmlParser.getString("productNamespace", queryNode);
         String queryStr = xmlParser.getString("queryStr", queryNode);
         return new QueryUnit(null, productNamespace, queryStr);
      } catch(Exception exception) {
         _logger.error("Getting query element exception: " + exception);
         throw new QsQueryException("Getting query element exception: ", exception);
      }
    }

   
   /**
    * process item node in the search result.
    * 
    */
   private static String processItem(XMLStreamReader reader) throws XMLStreamException {
      // Steps past the current event to the next start element, which is expected to be the item's
      // first child element carrying the id and sourceId attributes.
      reader.next();
      while ((!reader.isStartElement()) && reader.hasNext()) {
         reader.next();
      }
      // item node
      String localName = reader.getLocalName();
      _logger.debug("ProcessItem::LocaName is: " + localName); 
      
      String moId = getAttributeVal(reader,"id");
      String serverGuid = getAttributeVal(reader,"sourceId");
      _logger.debug("moId is: " + moId); 
      _logger.debug("serverGuid is: " + serverGuid); 
      // Moves on to the following start element, leaving the reader positioned at the content that
      // deserializeQueryResult reads next.
      reader.next();
      while ((!reader.isStartElement()) && reader.hasNext()) {
         reader.next();
      }
      //reader should at Start Element so far.
      return moId;
   }

   /**
    * Matches on the local name only, ignoring namespace. It returns the first match, or null if
    * the attribute is absent.
    */
   public static String getAttributeVal(XMLStreamReader reader, String attrName) {
      for (int i = 0; i < reader.getAttributeCount(); i++) {
         QName attrQname = reader.getAttributeName(i);
         if (attrQname.getLocalPart().equals(attrName)) {
            //return id value
            return reader.getAttributeValue(i);
         }
      }
      return null;
   }

   
   /**
    * parse id from moId and return only QS id, which is the second last
    * ":"-separated part of the id.
    * @param xmlStreamReader
    * @return id: QS id
    * @throws QsQueryException 
    */
   public static String parseQSId(XMLStreamReader xmlStreamReader) throws QsQueryException {
      String moId = null;
      int index = 0;
      String[] strSet = null;
      try {
         moId = processItem(xmlStreamReader);
         if (moId == null) {
            return null;
         }
         // For example, "a:b:c" splits into three parts and yields "b". A moId without ":" gives
         // one part and returns null.
         strSet = moId.split(QS_DELIMITER);
         index = strSet.length - 2; // second last one.
         // This check runs after index is computed, so a negative index is never used to read the
         // array.
         if (strSet.length < 2) {// invalid id and QS id appended.
            return null;
         }
      } catch (XMLStreamException e) {
         _logger.error("Parse QS id exception: " + e);
         throw new QsQueryException("Parse QS id exception: ", e);
      }
      //item node
      return strSet[index];
   }
   
   /**
    * parse object mo id to get the moid used by sps.
    * @param objMoId
    * @return
    */
   public static String parseQSId(String objMoId) {
      return parseQSId(objMoId, 2);
   }

   /**
    * parse objMoId, return object id based on the reverse index. 
    * i.e., if objMoId is string eg1:eg2, then parseQSId(objMoId, 2) returns eg1.
    * parseQSId(objMoId,1) returns eg2.
    * @param objMoId
    * @param revIndex: number of objects including node id from the end to front.
    * @return
    */
   public static String parseQSId(String objMoId, int revIndex) {
      if (objMoId == null) {
         return null;
      }
      String [] strSet = objMoId.split(QS_DELIMITER);
      // If revIndex is larger than the number of parts, this returns null instead of indexing out
      // of range. A revIndex of zero or less is not guarded.
      if (strSet.length < revIndex) {// invalid id and QS id appended.
         return null;
      }
      //item node
      return strSet[strSet.length - revIndex];
   }

   // register SPS provider to connect with QS
   private static void registerSpsProvider() {
      if (_logger.isDebugEnabled()) {
         _logger.debug("registerSpsProvider");
      }
      try {
          //check QS api via vmodl interface
         ProviderManager providersMgr =ServiceProxyFactory.getServiceObject(
               ProviderManager.class, "ProviderManager",_proxyStrategy);
         // The asynchronous call is made blocking by waiting on this future.
         BlockingFuture<ProviderConfiguration[]> retrieveProvidersByProductFuture = new BlockingFuture<ProviderConfiguration[]>();
         //query if sps provider is alreay registered
         providersMgr.retrieveProviderConfigsByProduct(
                                                PRODUCT_NAME,//Product
                                                retrieveProvidersByProductFuture);
         ProviderConfiguration[] providerConfigs = null;
         providerConfigs = retrieveProvidersByProductFuture.get();
         // sps has been registered previously
         if (providerConfigs != null && providerConfigs.length >= 1) {
            ProviderConfiguration providerConfig = providerConfigs[0];
            
            // save in uuid factory if sps already registered 
            UUIDFactory spsUuidFactory = new UUIDFactory.PropertyFileBased( 
                      PROPERTY_FILE_NAME, //property file name
                      PROPERTY_SERVER_GUID_KEY, //property key which needs to be updated
                      PROPERTY_SERVER_GUID_DEFAULT,  //default property value of the key
                      providerConfig.getProviderUuid()); // server guid from provider

            // update server guid with one from Uuid factory
            SpsConfiguration.setServerGuid(spsUuidFactory.getServerGuid());

            if (_logger.isInfoEnabled()) {
               _logger.info("SPS has already been registered into QS with uuid :" + SpsConfiguration.getServerGuid());
            }
            
            // alreay exists fault will be handled in the caller
            throw new AlreadyExistsFault();
         }
         // sps is not registered yet
         ProviderConfiguration providerConfig = new ProviderConfigurationImpl();
         providerConfig.setProduct(PRODUCT_NAME);
         providerConfig.setProviderFeed(null); // feed content, not relevant for push
         
         providerConfig.setProviderKind(PRODUCT_TYPE);
         
         // retrieve Server GUID
         providerConfig.setProviderUuid(SpsConfiguration.getServerGuid());
         BlockingFuture<Void> registerProviderFuture = new BlockingFuture<Void>();
         providersMgr.registerProvider(providerConfig,// new Product Config 
                                  registerProviderFuture);
         registerProviderFuture.get();
         if (_logger.isDebugEnabled()) {
            _logger.debug("Provider added : " + SpsConfiguration.getServerGuid());
            _logger.debug("out of registerSpsProvider");
         }
      } catch (Exception e) {
         Exception reportingException = null;
         // Unwraps future failures so that the real fault, such as AlreadyExistsFault, becomes the
         // cause that register() inspects.
         if (e instanceof ExecutionException) {
            reportingException = (Exception) e.getCause();
         } else {
            reportingException = e;
         }
         _logger.error("Failed to register SPS into QS:" + reportingException);
         throw new QsRegistrationException("SP registration into QS failed: ", reportingException);
      }
   }
   
   /**
    * register SPS to HLQS.
    * If SPS is alreay registered in HLQS, and the property
    * SpsConfiguration.isOverWriteQsData is true, do a re-registration.
    */
   public static void register() {
      // Read before attempting registration because the finally block clears it. A re-registration
      // is attempted at most once per restart.
      boolean needReregisterToHlqs = SpsConfiguration.isOverWriteQsData();
      try {
         registerSpsProvider();
         _logger.info("Successfully registering SPS into query service with provider GUID: "
               + SpsConfiguration.getServerGuid());
      } catch (QsRegistrationException exception) {
    	  if (exception.getCause() instanceof AlreadyExistsFault){
    		  // only when sps already exists and need re-register
    		  if (needReregisterToHlqs) {
    		     // Unregisters using the GUID just adopted from the existing provider, then
    		     // registers again under that same GUID.
    		     unregister();
    		     registerSpsProvider();
    		     _logger.info("Successfully re-registering SPS into query service with provider GUID: "
                     + SpsConfiguration.getServerGuid());
    		  } else {
    			  _logger.info("SPS has been registered into query service with provider GUID: "
                         + SpsConfiguration.getServerGuid());
    		  }  
    	  } else {
    		  // Other registration failures propagate. The flag is still cleared in the finally
    		  // block, so re-registration is not retried on the next start.
    		  throw exception;
    	  }        
      } finally {
    	  if (needReregisterToHlqs) {
    		  // disable re-register data for next time sps starting.
    		  SpsConfiguration.disableOverWriteQsData();
    		  _logger.info("Disable overWriteQsData, so restart SPS will not try to re-register SPS provider into QS when detecting provider has been registered.");
    	  }
      }
   }
	
   /** 
    * unregister SPS provider to QS
    */
   private static void unregisterSpsProvider(String providerUuid) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("unregisterSpsProvider");
      }
      try {
         ProviderManager providersMgr =ServiceProxyFactory.getServiceObject(
            ProviderManager.class, "ProviderManager", _proxyStrategy);
         BlockingFuture<Void> unregisterProviderFuture = new BlockingFuture<Void>();
         providersMgr.unregisterProvider(providerUuid, unregisterProviderFuture);
         //wait until done
         unregisterProviderFuture.get();
         if (_logger.isDebugEnabled()) {
             _logger.debug("Provider removed : " + providerUuid);
         }
      } catch (Exception e) {
         Exception reportingException = null;
         if (e instanceof ExecutionException) {
            reportingException = (Exception)e.getCause();
         } else {
            reportingException = e;
         }
         _logger.error("Failed to unregister SPS into QS:" + reportingException);
         throw new QsRegistrationException("SP unregistration from QS failed: ", reportingException);
      }
   }  
   
   /**
    * unregister SPS from HLQS
    */
   public static void unregister() {
      // Removes whatever GUID is currently configured. After a register() that found an existing
      // provider, this is the existing provider's UUID.
      String providerUuid = SpsConfiguration.getServerGuid();
      unregisterSpsProvider(providerUuid);
      _logger.info("Successfully unregistering SPS from query service with provider GUID: "
            + providerUuid);
   }
   
   /**
    * add document to query service.
    *  
    * @param document
    * @throws QsQueryException 
    */
   public static void addContent(Document document, URI objUri) throws QsQueryException {
      try {                
         Calendar updateTime = Calendar.getInstance();
         //Create the change event for the entity set
         final PushAtomFeedEntry changeFeedEntry = FeedFactory.createPushAtomFeedEntry(objUri, 
                                                                                       updateTime, 
                                                                                 AtomFeedEntry.ChangeType.CREATE, 
                                                                                       null, //objects related to this Entry
                                                                                       document); 
         createAtomFeed(changeFeedEntry, updateTime);
         if (_logger.isDebugEnabled()) {
            _logger.debug("Document added document");
        }
      } catch (Exception e) {
         _logger.error("Failed to add XML document to QS:" + e);
         throw new QsQueryException("Adding XML document to query service xDB failed: ", e);
      }
   }
   
   /**
    * delete content from query service.
    */
   public static void deleteContent(URI objUri) throws QsQueryException {
      try {
         Calendar updateTime = Calendar.getInstance();
         // Create the change event for the entity set  
         final PushAtomFeedEntry changeFeedEntry = FeedFactory.createPushAtomFeedEntry(objUri,
                                                                                       updateTime, 
                                                                                 AtomFeedEntry.ChangeType.DELETE, 
                                                                                       null, //objects related to this Entry
                                                                                       null);
         
         createAtomFeed(changeFeedEntry, updateTime);
      } catch (Exception e) {
         _logger.error("Failed to delete XML document into QS:" + e);
         throw new QsQueryException("Deleting XML document from query service xDB failed: ", e);
      }
   }
   
   /**
    * create atom feed and push to QS.
    * 
    * @param changeFeedEntry
    * @param updateTime
    * @throws ClientException
    */
   private static void createAtomFeed(PushAtomFeedEntry changeFeedEntry, Calendar updateTime) throws ClientException {
      // A feed always holds exactly one entry per call.
      List<PushAtomFeedEntry> changeFeedEntries = new LinkedList<PushAtomFeedEntry>(); 
      changeFeedEntries.add(changeFeedEntry);
      
      //Create the change feed digest with all the entries related to the same entity set
      final PushAtomFeed changeFeed = FeedFactory.createPushAtomFeed(updateTime, 
            SpsConfiguration.getServerGuid(), changeFeedEntries.iterator());
      AtomFeedPoster feedPoster = ServiceProxyFactory.getServiceObject(
            AtomFeedPoster.class, "AtomFeedPoster", _proxyStrategy);
      feedPoster.postFeed(changeFeed);
   }

   /**
    * get root node in the xml document structure
    * 
    * @param context
    * @param id
    * @param nodeContent
    * @return
    * @throws QsQueryException
    */
	public static Document getRootNode(String context, String id, String nodeContent)
			throws QsQueryException {
		// The context name is used as both the open and close tag. nodeContent is inserted
		// unescaped, so it must already be well-formed XML in the urn:vim25 default namespace.
		String xmlTemplate = " <%s xmlns=\"urn:vim25\" qs:id=\"%s\" xmlns:qs=\"urn:vmware:queryservice\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">%s</%s>";
		try {
		   String xml = String.format(xmlTemplate, context, id, nodeContent, context);
		   DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		   // Namespace awareness is needed so that the qs:id attribute resolves against the
		   // declared qs namespace.
		   docBuilderFactory.setNamespaceAware(true);
		   // the template has no DTD, so refuse any injected DOCTYPE declaration
		   docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		   DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		   InputSource is = new InputSource(new StringReader(xml));
		   return docBuilder.parse(is);
		} catch (Exception e) {
			_logger.error("Failed to parse the root XML document: " + e);
			throw new QsQueryException("Parsing the root of xml document tree failed: ", e);
		}
	}

	/**
	 * pull the atom feed of a provider from QS
	 * 
	 * @param startProviderAtomFeedSequence
	 * @param fromProviderName
	 * @return
	 * @throws QsQueryException
	 */
	public static PullAtomFeed getFeed(long startProviderAtomFeedSequence, String fromProviderName) throws QsQueryException {
		PullAtomFeed pullAtomFeed = null;
		// Uses its own strategy instance rather than the shared field, so this method does not
		// depend on createClient.
		ProxyStrategy proxyStrategy = QsProxyStrategy.getInstance();
		//check QS api via vmodl interface
		QueryDispatcher queryService = ServiceProxyFactory.getServiceObject(
				QueryDispatcher.class, "QueryDispatcher",
				proxyStrategy);
		try {
			pullAtomFeed = queryService.getProviderFeed(fromProviderName,
					startProviderAtomFeedSequence);
		} catch (ClientException e) {
			_logger.error("Failed to pull atom feed from QS:" + e);
			throw new QsQueryException("Getting PullAtomFeed from QS failed: ", e);
		}
		return pullAtomFeed;
	}
	
	/**
	 * Get TagManager for query operations
	 * @return
	 */
	public static TagManager getTagManager() {
	      // Throws NullPointerException if createClient has not been called yet.
	      return _proxyStrategy.getTagManager();
	}
   
   /** 
    * Get VmomiClient for query operations
    */
   public static Client getVmomiClient() {
      return _proxyStrategy.getVmomiClient();
   }

   /**
    * register SPS into QS, or unregister the given provider guid.
    * @param args
    * @throws Exception 
    */
   public static void main(String[] args) throws Exception {
      //add the additional namespace for QS related query SPS type info.
      VmodlContext.initContext(new String[]{"com.vmware.vim.binding.vim", 
             "com.vmware.vim.binding.sps"});
      try {
         SpsQsProvider.createClient();
      // Both paths run after createClient, and the finally block clears VPXD connections either
      // way. System.exit skips that cleanup.
      if ((args.length > 0) && args[0].equals("unregister")) {
         if(args.length < 2){
            // unregister needs the provider guid
            _logger.error(" \n For unregister, please use \"java " +
            		        "SpsQsProvider unregister <SPS_SERVER_GUID>\" \n");
            System.exit(1);
         } 
         // Unregisters the GUID given on the command line, not the configured one.
         unregisterSpsProvider(args[1]);  
      } else {
         register();
      }
      } finally {
         //cleanup
         VpxdConnectionFactory.clear();
      }
   }
}
