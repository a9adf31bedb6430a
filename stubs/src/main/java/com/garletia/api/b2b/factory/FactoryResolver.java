// Stand-in for the partner service's factory lookup: the factory for a type of the API.
package com.garletia.api.b2b.factory;

public interface FactoryResolver {
    <T> Factory<T> getFactory(Class<T> type);
}
