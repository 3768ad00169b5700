package com.vmware.sps.qs;

import com.ctc.wstx.stax.WstxInputFactory;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * StoragePodIdExtractor is to deserialize the query result returned from QS.
 */
class StoragePodIdExtractor implements QsQueryResultCallback<ManagedObjectReference[]> {

   private static final Log _logger = LogFactory.getLog(StoragePodIdExtractor.class);

	/**
	 * resolveQueryResult is to deserialize the query result returned from QS.
	 * 
	 * @param inputStream
	 * @return array of Datastore references
	 * @throws QsQueryException
	 */
	public ManagedObjectReference[] resolveQueryResult(InputStream inputStream)
			throws QsQueryException {
		List<ManagedObjectReference> dsMrefList = new ArrayList<ManagedObjectReference>();
		try {
			XMLInputFactory xmlInputFactory = new WstxInputFactory();
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			XMLStreamReader xmlStreamReader = xmlInputFactory
					.createXMLStreamReader(inputStream);
			while (xmlStreamReader.hasNext()) {
				// Scans every text event in the whole document regardless of which element it
				// belongs to. Text split into several events could cut an id in two.
				if (xmlStreamReader.isCharacters()) {
					// the text holds Datastore ids as urn:vmomi:Datastore:<id>:<suffix>
					String mgValues[] = xmlStreamReader.getText().split(
							"urn:vmomi:Datastore:");
					// The text before the first prefix (empty, white space between elements or
					// any other text) holds no id, so only the parts after a prefix are read.
					for (int mgValIndex = 1; mgValIndex < mgValues.length; mgValIndex++) {
						// skip null string
						if (mgValues[mgValIndex] != null
								&& mgValues[mgValIndex].length() != 0) {
							String pathValues[] = mgValues[mgValIndex]
									.split(":");
							ManagedObjectReference moRef = new ManagedObjectReference();
							// Keeps only the part before the next ":". For example,
							// "urn:vmomi:Datastore:ds-12:abc" gives "ds-12".
							moRef.setValue(pathValues[0]);
							moRef.setType("Datastore");
							// The reference is tagged with the VC GUID, not the SPS server GUID.
							moRef.setServerGuid(SpsConfiguration.getVcGuid());
							dsMrefList.add(moRef);
						}
					}
				}
				xmlStreamReader.next();
			}
			xmlStreamReader.close();
		} catch (Exception e) {
			_logger.error("Getting exception during resolving query result from QS ", e);
			throw new QsQueryException(
					"Getting exception during resolving query result from QS ",
					e);
		}
		return dsMrefList.toArray(new ManagedObjectReference[dsMrefList.size()]);
	}
}
