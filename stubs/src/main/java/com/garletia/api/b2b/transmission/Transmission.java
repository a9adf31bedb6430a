// Stand-in for the partner service's transmission: what was exchanged with a partner, by name.
package com.garletia.api.b2b.transmission;

import java.util.LinkedHashMap;

public class Transmission extends LinkedHashMap<String, Object> {
}
