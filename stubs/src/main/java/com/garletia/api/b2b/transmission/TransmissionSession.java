// Stand-in for the partner service's transmission session: the record of one transmission.
package com.garletia.api.b2b.transmission;

import com.garletia.api.b2b.Direction;

public class TransmissionSession {
    private final String id;
    private final Direction direction;
    private final TransmissionType type;
    private final Transmission transmission;

    public TransmissionSession(String id, Direction direction, TransmissionType type, Transmission transmission) {
        this.id = id;
        this.direction = direction;
        this.type = type;
        this.transmission = transmission;
    }

    public Direction getDirection() { return direction; }

    public TransmissionType getType() { return type; }

    public Transmission getTransmission() { return transmission; }

    public String toString() {
        return id + " " + direction + " " + type;
    }
}
