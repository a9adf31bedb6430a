// Stand-in for the partner service's query: the names and values a configuration or transmission must match.
package com.garletia.api.b2b.config;

import java.util.LinkedHashMap;

public class QueryObject extends LinkedHashMap<String, String> {
}
