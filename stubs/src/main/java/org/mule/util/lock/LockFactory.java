// Stand-in for the host runtime's LockFactory: one lock per name.
package org.mule.util.lock;

import java.util.concurrent.locks.Lock;

public interface LockFactory {
    /** The lock for this id; the same id always gives the same lock. */
    Lock createLock(String lockId);
}
