// Stand-in for the partner service's kinds of configuration.
package com.garletia.api.b2b.config;

public enum ConfigType {
    X12
}
