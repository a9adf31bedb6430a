// Stand-in for the host runtime's registry: objects kept in a map under their names.
package org.mule.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.api.registry.MuleRegistry;

public class MapRegistry implements MuleRegistry {
    private final Map<String, Object> objects = new ConcurrentHashMap<String, Object>();

    public void registerObject(String key, Object value) {
        objects.put(key, value);
    }

    public Object lookupObject(String key) {
        return objects.get(key);
    }

    public <T> T lookupObject(Class<T> type) {
        for (Object o : objects.values()) {
            if (type.isInstance(o)) {
                return type.cast(o);
            }
        }
        return null;
    }
}
