// Stand-in for the platform's cluster-wide map: an in-memory map with a reentrant lock per key.
package com.pb.spectrum.platform.server.common.collections.distributed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * In-memory map whose entries can be locked one key at a time. A key's lock is held by the thread
 * that took it through lockAndGet until that thread calls putAndUnlock on the same key.
 */
public class DistributedMap<K, V> {
    private final Map<K, V> values = new ConcurrentHashMap<>();
    private final Map<K, ReentrantLock> locks = new ConcurrentHashMap<>();

    /**
     * Locks the key for the calling thread (waiting while another thread holds it; reentrant) and
     * returns its current value, or null when none is stored.
     */
    public V lockAndGet(K key) {
        locks.computeIfAbsent(key, k -> new ReentrantLock()).lock();
        return values.get(key);
    }

    /**
     * Stores the value without touching the key's lock and returns the value it replaced.
     */
    public V put(K key, V value) {
        return values.put(key, value);
    }

    /**
     * Stores the value, then releases one hold of the key's lock taken by lockAndGet.
     */
    public void putAndUnlock(K key, V value) {
        values.put(key, value);
        locks.get(key).unlock();
    }
}
