// Stand-in for the partner service's provider API: partner configurations found by query, and the record of
// transmissions exchanged with partners.
package com.garletia.api.b2b;

import com.garletia.api.b2b.config.Config;
import com.garletia.api.b2b.config.ConfigType;
import com.garletia.api.b2b.config.QueryObject;
import com.garletia.api.b2b.factory.FactoryResolver;
import com.garletia.api.b2b.transmission.Transmission;
import com.garletia.api.b2b.transmission.TransmissionSession;
import com.garletia.api.b2b.transmission.TransmissionType;

public interface B2BProvider {
    FactoryResolver getFactoryResolver();

    /** The configuration that answers the query, or null. */
    Config getConfig(ConfigType type, Direction direction, QueryObject query) throws B2BProviderException;

    /** A recorded transmission that matches the query, or null. */
    Transmission readTransmission(Direction direction, TransmissionType type, QueryObject query) throws B2BProviderException;

    /** Records a transmission; the session names the record. */
    TransmissionSession saveTransmission(Direction direction, TransmissionType type, Transmission transmission) throws B2BProviderException;
}
