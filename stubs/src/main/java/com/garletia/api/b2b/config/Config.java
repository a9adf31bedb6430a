// Stand-in for the partner service's configuration: settings by name.
package com.garletia.api.b2b.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class Config extends LinkedHashMap<String, Object> {
    public Config() {
    }

    public Config(Map<String, ?> settings) {
        super(settings);
    }
}
