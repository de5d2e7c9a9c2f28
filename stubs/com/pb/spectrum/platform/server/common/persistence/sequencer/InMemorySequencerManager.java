// Stand-in for the platform's sequencer service: an in-memory SequencerManager.
package com.pb.spectrum.platform.server.common.persistence.sequencer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps one counter per class and name in memory; the first increment returns 1.
 */
public class InMemorySequencerManager implements SequencerManager {
    private final Map<String, AtomicInteger> sequences = new ConcurrentHashMap<>();

    @Override
    public void registerSequencer(Class<?> type, String name) {
        sequences.putIfAbsent(key(type, name), new AtomicInteger());
    }

    /**
     * @throws IllegalStateException when the sequence was never registered
     */
    @Override
    public int incrementAndGet(Class<?> type, String name) {
        AtomicInteger sequence = sequences.get(key(type, name));
        if (sequence == null) {
            throw new IllegalStateException("Sequencer not registered: " + key(type, name));
        }
        return sequence.incrementAndGet();
    }

    private static String key(Class<?> type, String name) {
        return type.getName() + "#" + name;
    }
}
