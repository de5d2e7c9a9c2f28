// Stand-in for the platform's persistence API: hands out cluster-wide locks by key.
package com.pb.spectrum.api.persistence.lock;

import java.util.concurrent.locks.Lock;

/**
 * Hands out the lock for a key; the same key always names the same lock.
 */
public interface LockFactory {
    Lock createLock(String key);
}
