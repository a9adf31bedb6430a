// Stand-in for the host runtime's Disposable: the host calls dispose() when it shuts an object down.
package org.mule.api.lifecycle;

public interface Disposable {
    void dispose();
}
