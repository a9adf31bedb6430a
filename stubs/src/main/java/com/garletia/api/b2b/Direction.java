// Stand-in for the partner service's direction of a message.
package com.garletia.api.b2b;

public enum Direction {
    INBOUND, OUTBOUND
}
