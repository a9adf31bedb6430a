// Stand-in for the host runtime's MuleContext: gives the connectors the host's lock factory.
package org.mule.api;

import org.mule.util.lock.LockFactory;

public interface MuleContext {
    LockFactory getLockFactory();
}
