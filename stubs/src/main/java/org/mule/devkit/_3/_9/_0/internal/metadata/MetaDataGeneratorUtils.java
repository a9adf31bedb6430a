// Stand-in for the host runtime's metadata helpers used by generated connector adapters.
package org.mule.devkit._3._9._0.internal.metadata;

import java.util.List;

import org.mule.common.metadata.DefaultMetaDataKey;
import org.mule.common.metadata.MetaDataKey;

public class MetaDataGeneratorUtils {
    /** Files every key under the category; returns the same keys. */
    public static List<MetaDataKey> fillCategory(List<MetaDataKey> keys, String category) {
        for (MetaDataKey key : keys) {
            ((DefaultMetaDataKey) key).setCategory(category);
        }
        return keys;
    }

    public static String getMetaDataException(MetaDataKey key) {
        return "There was an error retrieving metadata for key [" + (key == null ? null : key.getId()) + "]";
    }
}
