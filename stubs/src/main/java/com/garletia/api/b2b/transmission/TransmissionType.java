// Stand-in for the partner service's kinds of transmission.
package com.garletia.api.b2b.transmission;

public enum TransmissionType {
    X12
}
