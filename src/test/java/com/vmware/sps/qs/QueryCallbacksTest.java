/*
 * Feeds hand-built query-service result sets, as UTF-8 streams, to each QsQueryResultCallback
 * implementation. It checks what each returns: item texts, a validity flag, key/value maps,
 * datastore references or capability documents. It covers the empty result set and a malformed
 * one, which must become QsQueryException. It also covers splitting QS ids into parts and
 * converting them to and from references. storeCapabilities builds the capability documents once,
 * after setting up the VMODL context their serializer uses.
 */
package com.vmware.sps.qs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.vmware.sps.datastore.StorageCapabilityInfo;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.binding.impl.sps.datastore.StorageLabelCapability_Impl;
import com.vmware.vim.binding.sps.datastore.StorageLabelCapability;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How the query result callbacks read a QS result set, and how QS ids are taken apart.
 */
public class QueryCallbacksTest {

   /**
    * A result set without items; each callback's empty answer is checked against it.
    */
   private static final String EMPTY = "<resultSet/>";

   /** Two capability documents, as QS returns them, and one whose id has no ':'. */
   private static String _capabilities;

   @BeforeClass
   public static void storeCapabilities() throws Exception {
      // The context includes the vim, sps and pbm binding packages before capability information
      // is serialized.
      VmodlContext.initContext(new String[] {"com.vmware.vim.binding.vim",
            "com.vmware.vim.binding.sps", "com.vmware.vim.binding.pbm"});
      // The third document's id, "unparted", contains no ':', so it covers a capability without a
      // moId.
      _capabilities = "<resultSet>"
            + document("urn:vmomi:DatastoreCustomLabelCapability:customCapability-1:g1", "gold")
            + document("urn:vmomi:DatastoreCustomLabelCapability:customCapability-2:g1", "silver")
            + document("unparted", "bronze") + "</resultSet>";
   }

   /**
    * Serializes a label-only capability info with QsQueryTemplate, wrapped in an item whose
    * StorageCapability element carries the given qs:id.
    */
   private static String document(String qsId, String label) throws Exception {
      StorageLabelCapability_Impl.InformationImpl info =
            new StorageLabelCapability_Impl.InformationImpl();
      info.setLabel(label);
      return "<item><StorageCapability xmlns=\"urn:vim25\" qs:id=\"" + qsId
            + "\" xmlns:qs=\"urn:vmware:queryservice\">"
            + QsQueryTemplate.serializeStorageContent(info) + "</StorageCapability></item>";
   }

   /**
    * The callbacks read streams, so the string is encoded as UTF-8 first.
    */
   private static <T> T resolve(QsQueryResultCallback<T> callback, String result)
         throws QsQueryException {
      return callback.resolveQueryResult(
            new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8)));
   }

   @Test
   public void itemTexts() throws Exception {
      // Each item's text is trimmed, and all text inside it is joined. " a " gives "a"; child text
      // b, text c and CDATA <d> give "bc<d>"; the empty item gives "".
      String items = "<resultSet><item> a </item><item><k>b</k>c<![CDATA[<d>]]></item>"
            + "<item/></resultSet>";
      assertArrayEquals(new String[0], resolve(new ItemContentGetter(), EMPTY));
      assertArrayEquals(new String[] {"a", "bc<d>", ""}, resolve(new ItemContentGetter(), items));

      // The factory's property getter answers the first item's text, or null when there are no
      // items.
      QsQueryResultCallback<String> first =
            new QsQueryResultCallbackFactory().getEntityPropertyGetter();
      assertNull(resolve(first, EMPTY));
      assertEquals("a", resolve(first, items));
   }

   @Test
   public void validness() throws Exception {
      // Without items, the default checker answers FALSE and the checker built with true answers
      // null.
      assertEquals(Boolean.FALSE, resolve(new EntityValidnessChecker(), EMPTY));
      assertNull(resolve(new EntityValidnessChecker(true), EMPTY));
      // the first item decides, "false" in any case
      assertEquals(Boolean.FALSE, resolve(new EntityValidnessChecker(true),
            "<resultSet><item> False </item><item>true</item></resultSet>"));
      // A first item with any text other than false, here a VM id, reads as TRUE.
      assertEquals(Boolean.TRUE,
            resolve(new EntityValidnessChecker(), "<resultSet><item>vm-1</item></resultSet>"));
   }

   @Test
   public void keyValues() throws Exception {
      // Keys and values are trimmed, a key without a value maps to "", and an item without a key
      // is dropped.
      Map<String, String> expected = new HashMap<String, String>();
      expected.put("p1", "7");
      expected.put("p2", "");
      Map<String, String> pairs = resolve(new KeyValueGetter(), "<resultSet>"
            + "<item><key> p1 </key><value> 7 </value></item><item><key>p2</key></item>"
            + "<item><value>9</value></item></resultSet>");
      assertEquals(expected, pairs);
      // callers put into the answer
      resolve(new KeyValueGetter(), EMPTY).put("p", "1");
   }

   @Test
   public void podDatastores() throws Exception {
      // Each item is a QS id turned into a Datastore reference.
      ManagedObjectReference[] none = resolve(new StoragePodIdExtractor(), EMPTY);
      assertEquals(0, none.length);
      ManagedObjectReference[] ds = resolve(new StoragePodIdExtractor(), "<resultSet>"
            + "<item>urn:vmomi:Datastore:ds-1:vc1</item><item>urn:vmomi:Datastore:ds-2:vc1</item>"
            + "</resultSet>");
      assertEquals(2, ds.length);
      assertEquals("Datastore:ds-1", ds[0].getType() + ":" + ds[0].getValue());
      assertEquals("Datastore:ds-2", ds[1].getType() + ":" + ds[1].getValue());
      // The server GUID is compared with the configured VC GUID.
      assertEquals(SpsConfiguration.getVcGuid(), ds[1].getServerGuid());
      // white space between the items names no datastore
      assertEquals(1, resolve(new StoragePodIdExtractor(),
            "<resultSet>\n <item>urn:vmomi:Datastore:ds-1:vc1</item>\n</resultSet>").length);
   }

   @Test
   public void capabilityDocuments() throws Exception {
      // Each StorageCapability document becomes one StorageCapabilityInfo, in document order.
      assertEquals(0, resolve(new StorageCapabilityExtractor(), EMPTY).length);
      StorageCapabilityInfo[] infos = resolve(new StorageCapabilityExtractor(), _capabilities);
      assertEquals(3, infos.length);
      assertEquals("gold silver bronze",
            infos[0].getLabel() + " " + infos[1].getLabel() + " " + infos[2].getLabel());
      // the moId is the second last part of the id, none when the id has a single part
      assertEquals("customCapability-1", infos[0].getMoId());
      assertEquals("customCapability-2", infos[1].getMoId());
      assertNull(infos[2].getMoId());

      // Built with true, the extractor keeps only the first document (gold); built with false, it
      // keeps all three in order.
      List<StorageLabelCapability.Information> one =
            resolve(new StorageDataExtractor<StorageLabelCapability.Information>(true), _capabilities);
      assertEquals(1, one.size());
      assertEquals("gold", one.get(0).getLabel());
      List<StorageLabelCapability.Information> all =
            resolve(new StorageDataExtractor<StorageLabelCapability.Information>(false), _capabilities);
      assertEquals(3, all.size());
      assertEquals("silver", all.get(1).getLabel());
   }

   @Test
   public void brokenResultIsQueryFault() {
      // Each callback type gets an item that is never closed and must turn the parse error into
      // QsQueryException; a failure names the callback.
      QsQueryResultCallback<?>[] callbacks = {new ItemContentGetter(), new EntityPropertyGetter(),
            new EntityValidnessChecker(), new KeyValueGetter(), new StoragePodIdExtractor(),
            new StorageCapabilityExtractor(), new StorageDataExtractor<Object>(false)};
      for (QsQueryResultCallback<?> callback : callbacks) {
         try {
            resolve(callback, "<resultSet><item>x</resultSet>");
            fail(callback.getClass().getSimpleName() + " read a broken result");
         } catch (QsQueryException expected) {
         }
      }
   }

   @Test
   public void qsIdParts() {
      // Parts count from the end, starting at 1. urn:vmomi:VirtualMachine:vm-7:g1 has five parts,
      // so 1 gives g1, 5 gives urn and 6 gives null. The default is the second last part, vm-7.
      String id = "urn:vmomi:VirtualMachine:vm-7:g1";
      assertEquals("g1", SpsQsProvider.parseQSId(id, 1));
      assertEquals("vm-7", SpsQsProvider.parseQSId(id));
      assertEquals("urn", SpsQsProvider.parseQSId(id, 5));
      assertNull(SpsQsProvider.parseQSId(id, 6));
      assertNull(SpsQsProvider.parseQSId(null, 1));

      // The reference takes its type, value and GUID from the last three parts, and converting it
      // back gives the same id.
      ManagedObjectReference ref = QsQueryTemplate.getMoRefFromQsId(id);
      assertEquals("VirtualMachine vm-7 g1",
            ref.getType() + " " + ref.getValue() + " " + ref.getServerGuid());
      assertEquals(id, QsQueryTemplate.getQsIdFromMoRef(ref));
      // The VC GUID is static and shared with other tests, so it is restored in finally. With a
      // null server GUID, the id ends in the configured one.
      String vcGuid = SpsConfiguration.getVcGuid();
      SpsConfiguration.setVcGuid("vc1");
      try {
         ref.setServerGuid(null);
         assertEquals("urn:vmomi:VirtualMachine:vm-7:vc1", QsQueryTemplate.getQsIdFromMoRef(ref));
      } finally {
         SpsConfiguration.setVcGuid(vcGuid);
      }
   }
}
