// Stand-in for the storage-context library the parsers were built against (not available here):
// a named context that hands out the maps and map lists parsed data is stored in, kept in memory.
package com.garletia.ltmdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StorageContext {
    private final String name;

    public StorageContext(String name) {
        this.name = name;
    }

    /** The context for the named kind of work. */
    public static StorageContext workingContext(String name) {
        return new StorageContext(name);
    }

    /** A new map sized for the given keys. */
    public <K> Map<K, Object> newMap(K[] keys) {
        return new HashMap<K, Object>(Math.max(16, keys.length * 2));
    }

    /** A new list of maps. */
    public List<Map<String, Object>> newMapSeq() {
        return new ArrayList<Map<String, Object>>();
    }
}
