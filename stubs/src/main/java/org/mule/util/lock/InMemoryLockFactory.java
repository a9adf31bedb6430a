// Stand-in for the host runtime's lock factory: a reentrant lock per name, kept in memory.
package org.mule.util.lock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class InMemoryLockFactory implements LockFactory {
    private final ConcurrentMap<String, Lock> locks = new ConcurrentHashMap<String, Lock>();

    public Lock createLock(String lockId) {
        return locks.computeIfAbsent(lockId, id -> new ReentrantLock());
    }
}
