// Stand-in for the partner service: configurations put into it are answered by query, and the transmissions it is
// given are recorded in memory.
package com.garletia.api.b2b;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.garletia.api.b2b.config.Config;
import com.garletia.api.b2b.config.ConfigType;
import com.garletia.api.b2b.config.QueryObject;
import com.garletia.api.b2b.factory.Factory;
import com.garletia.api.b2b.factory.FactoryResolver;
import com.garletia.api.b2b.transmission.Transmission;
import com.garletia.api.b2b.transmission.TransmissionSession;
import com.garletia.api.b2b.transmission.TransmissionType;

public class InMemoryB2BProvider implements B2BProvider, FactoryResolver {
    private static class Entry {
        final ConfigType type;
        final Direction direction;
        final Map<String, String> key;
        final Config config;

        Entry(ConfigType type, Direction direction, Map<String, String> key, Config config) {
            this.type = type;
            this.direction = direction;
            this.key = key;
            this.config = config;
        }
    }

    private final List<Entry> configs = new ArrayList<Entry>();
    private final List<TransmissionSession> sessions = new ArrayList<TransmissionSession>();

    /**
     * Puts a configuration under a key. It answers every query that holds all the key's names with the same values;
     * of several, the one with the longest key answers.
     */
    public synchronized void putConfig(ConfigType type, Direction direction, Map<String, String> key, Config config) {
        configs.add(new Entry(type, direction, key, config));
    }

    public synchronized List<TransmissionSession> getTransmissions() {
        return new ArrayList<TransmissionSession>(sessions);
    }

    public FactoryResolver getFactoryResolver() {
        return this;
    }

    public <T> Factory<T> getFactory(final Class<T> type) {
        if (type == QueryObject.class) {
            return () -> type.cast(new QueryObject());
        }
        if (type == Transmission.class) {
            return () -> type.cast(new Transmission());
        }
        throw new IllegalArgumentException("No factory for " + type.getName());
    }

    public synchronized Config getConfig(ConfigType type, Direction direction, QueryObject query) {
        Entry best = null;
        for (Entry e : configs) {
            if (e.type == type && e.direction == direction && matches(e.key, query)
                    && (best == null || e.key.size() > best.key.size())) {
                best = e;
            }
        }
        return best == null ? null : best.config;
    }

    /** The first recorded transmission of this direction and type that holds every name of the query with its value. */
    public synchronized Transmission readTransmission(Direction direction, TransmissionType type, QueryObject query) {
        for (TransmissionSession s : sessions) {
            if (s.getDirection() == direction && s.getType() == type && matches(query, s.getTransmission())) {
                return s.getTransmission();
            }
        }
        return null;
    }

    public synchronized TransmissionSession saveTransmission(Direction direction, TransmissionType type, Transmission transmission) {
        TransmissionSession session = new TransmissionSession("transmission-" + (sessions.size() + 1), direction, type, transmission);
        sessions.add(session);
        return session;
    }

    /** Every name of want is in have with an equal value, or with a collection holding that value. */
    private static boolean matches(Map<String, String> want, Map<String, ?> have) {
        for (Map.Entry<String, String> w : want.entrySet()) {
            Object v = have.get(w.getKey());
            if (!(Objects.equals(v, w.getValue()) || v instanceof Collection && ((Collection<?>) v).contains(w.getValue()))) {
                return false;
            }
        }
        return true;
    }
}
