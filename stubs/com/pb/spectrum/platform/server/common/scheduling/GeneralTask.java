// Stand-in for the platform's scheduled task description.
package com.pb.spectrum.platform.server.common.scheduling;

/**
 * Names a task the scheduler runs.
 */
public class GeneralTask {
    /**
     * Whether a task is run by the system or on behalf of a user.
     */
    public enum RunnableType {
        SYSTEM,
        USER
    }

    private final String name;

    public GeneralTask(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
