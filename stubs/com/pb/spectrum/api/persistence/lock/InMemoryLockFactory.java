// Stand-in for the platform's distributed lock service: an in-memory LockFactory.
package com.pb.spectrum.api.persistence.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps one ReentrantLock per key for the life of the factory.
 */
public class InMemoryLockFactory implements LockFactory {
    private final Map<String, Lock> locks = new ConcurrentHashMap<>();

    @Override
    public Lock createLock(String key) {
        return locks.computeIfAbsent(key, k -> new ReentrantLock());
    }
}
