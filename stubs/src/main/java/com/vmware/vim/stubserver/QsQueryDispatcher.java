/*
 * Stand-in program part (the inventory server and query service can't be had): the stand-in
 * query service's QueryDispatcher, running XQuery over the stored documents and reading the
 * providers' change feeds.
 */
package com.vmware.vim.stubserver;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.query.client.QueryDispatcher;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.client.exception.ValidationException;
import com.vmware.vim.query.client.impl.QueryDispatcherImpl;
import com.vmware.vim.query.client.provider.impl.ProviderClientImpl;
import com.vmware.vim.query.core.provider.pull.PullAtomFeed;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XQueryExecutable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The query text is XQuery (Saxon-HE); its default collection ({@code collection()}) holds every
 * stored document: the inventory files, the posted documents and the tag documents. The result
 * sequence is serialized as XML (UTF-8, no XML declaration, no indentation). The option
 * SYNC_PROVIDER=true re-reads the inventory folder first; the other options are accepted and do
 * not narrow the collection. A query that does not compile is refused with ValidationException,
 * one that fails while running with ClientException.
 */
final class QsQueryDispatcher implements QueryDispatcher {

   private static final int COMPILED_QUERIES_KEPT = 256;

   private static Log _logger = LogFactory.getLog(QsQueryDispatcher.class);

   private final ManagedObjectReference _ref = InventoryServer.reference(
         ProviderClientImpl.QUERY_DISPATCHER, ProviderClientImpl.QUERY_DISPATCHER, null);
   private final Processor _processor;
   private final DocumentStore _store;
   private final InventoryFolder _inventoryFolder;
   private final Sessions _sessions;
   private final Map<String, XQueryExecutable> _compiled =
         new LinkedHashMap<String, XQueryExecutable>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, XQueryExecutable> eldest) {
               return size() > COMPILED_QUERIES_KEPT;
            }
         };

   QsQueryDispatcher(Processor processor, DocumentStore store, InventoryFolder inventoryFolder,
         Sessions sessions) {
      _processor = processor;
      _store = store;
      _inventoryFolder = inventoryFolder;
      _sessions = sessions;
   }

   @Override
   public ManagedObjectReference _getRef() {
      return _ref;
   }

   @Override
   public QueryResponse query(String query, Map<String, Object> options) throws ClientException {
      QsAuthenticationManager.checkLogin(_sessions);
      if (query == null) {
         throw new ValidationException("No query");
      }
      if (options != null && Boolean.parseBoolean(String.valueOf(
            options.get(QueryDispatcherImpl.InternalOption.SYNC_PROVIDER.name())))) {
         _inventoryFolder.scan();
      }
      XQueryExecutable executable = compile(query);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
         Serializer serializer = _processor.newSerializer(out);
         serializer.setOutputProperty(Serializer.Property.METHOD, "xml");
         serializer.setOutputProperty(Serializer.Property.ENCODING, "UTF-8");
         serializer.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
         serializer.setOutputProperty(Serializer.Property.INDENT, "no");
         XQueryEvaluator evaluator = executable.load();
         evaluator.run(serializer);
      } catch (SaxonApiException e) {
         _logger.warn("Query failed: " + e.getMessage());
         throw new ClientException("Query failed: " + e.getMessage());
      }
      return new QueryResponse(out.toByteArray());
   }

   @Override
   public PullAtomFeed getProviderFeed(String providerName, long startSequence)
         throws ClientException {
      QsAuthenticationManager.checkLogin(_sessions);
      if (providerName == null) {
         throw new ValidationException("No provider");
      }
      return _store.getFeed(providerName, startSequence);
   }

   private XQueryExecutable compile(String query) throws ValidationException {
      synchronized (_compiled) {
         XQueryExecutable executable = _compiled.get(query);
         if (executable != null) {
            return executable;
         }
      }
      XQueryCompiler compiler = _processor.newXQueryCompiler();
      final StringBuilder errors = new StringBuilder();
      compiler.setErrorReporter(error -> errors.append(errors.length() == 0 ? "" : "; ")
            .append(error.getMessage()));
      XQueryExecutable executable;
      try {
         executable = compiler.compile(query);
      } catch (SaxonApiException e) {
         String message = errors.length() == 0 ? e.getMessage() : errors.toString();
         _logger.warn("Query does not compile: " + message);
         throw new ValidationException("Query does not compile: " + message);
      }
      synchronized (_compiled) {
         _compiled.put(query, executable);
      }
      return executable;
   }
}
