// Stand-in for the platform's cluster-wide lock: an in-memory reentrant lock.
package com.pb.spectrum.platform.server.common.collections.distributed;

import java.util.concurrent.locks.ReentrantLock;

/**
 * In-memory reentrant lock; every holder of the same instance shares it.
 */
public class DistributedLock {
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Waits until the lock is free, then takes it for the calling thread.
     */
    public void lock() {
        lock.lock();
    }

    /**
     * Releases one hold of the calling thread.
     */
    public void unlock() {
        lock.unlock();
    }
}
