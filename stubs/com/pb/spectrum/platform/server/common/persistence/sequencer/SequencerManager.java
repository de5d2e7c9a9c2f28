// Stand-in for the platform's sequencer service interface.
package com.pb.spectrum.platform.server.common.persistence.sequencer;

/**
 * Hands out increasing numbers, one sequence per owning class and sequence name.
 */
public interface SequencerManager {
    /**
     * Makes the sequence of the given class and name available; registering it again keeps its
     * current value.
     */
    void registerSequencer(Class<?> type, String name);

    /**
     * Advances the registered sequence and returns its new value.
     */
    int incrementAndGet(Class<?> type, String name);
}
