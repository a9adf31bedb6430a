/*
 * Declares the metadata contract for an EDI module: subclasses supply the module, the key list and
 * each key's metadata, and getStandardMetaDataKeys gives two fixed message keys they can reuse.
 */
package _org.mule.modules.edi.base._1._3._1.lib;

import java.util.ArrayList;
import java.util.List;

import org.mule.common.metadata.DefaultMetaDataKey;
import org.mule.common.metadata.MetaData;
import org.mule.common.metadata.MetaDataKey;

public abstract class BaseEdiMetaData {

	public static final String IN_MESSAGE_METADATA_KEY = "InMessage";

	public static final String OUT_MESSAGE_METADATA_KEY = "OutMessage";

	public abstract BaseEdiModule getModule();

	public abstract MetaData getMetaData(MetaDataKey key);

	public abstract List<MetaDataKey> getMetaDataKeys();
	
	/**
	 * Returns a new list on each call, in-message key first, with each constant used as both key
	 * id and display name.
	 */
	public List<MetaDataKey> getStandardMetaDataKeys() {
		List<MetaDataKey> keyList = new ArrayList<MetaDataKey>();
		keyList.add(new DefaultMetaDataKey(IN_MESSAGE_METADATA_KEY,
				IN_MESSAGE_METADATA_KEY));
		keyList.add(new DefaultMetaDataKey(OUT_MESSAGE_METADATA_KEY,
				OUT_MESSAGE_METADATA_KEY));
		return keyList;
	}
}
