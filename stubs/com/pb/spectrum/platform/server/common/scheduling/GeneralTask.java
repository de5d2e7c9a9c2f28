// Stand-in for the platform's scheduled task description.
package com.pb.spectrum.platform.server.common.scheduling;

/**
 * Describes a task the scheduler runs.
 */
public class GeneralTask {
    /**
     * Whether a task is run by the system or on behalf of a user.
     */
    public enum RunnableType {
        SYSTEM,
        USER
    }
}
