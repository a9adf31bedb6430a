// Stand-in for the partner service's object factory.
package com.garletia.api.b2b.factory;

public interface Factory<T> {
    T create();
}
