// Stand-in for the host runtime's Initialisable: the host calls initialise() before use.
package org.mule.api.lifecycle;

public interface Initialisable {
    void initialise() throws InitialisationException;
}
