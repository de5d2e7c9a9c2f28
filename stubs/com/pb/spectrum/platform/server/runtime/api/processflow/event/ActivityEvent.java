// Stand-in for the platform runtime's process flow activity event.
package com.pb.spectrum.platform.server.runtime.api.processflow.event;

import java.util.Date;

/**
 * A change of the state of one activity in a process flow run.
 */
public abstract class ActivityEvent {
    private final String processId;
    private final String activityId;
    private final String state;
    private final Date timestamp;

    protected ActivityEvent(String processId, String activityId, String state, Date timestamp) {
        this.processId = processId;
        this.activityId = activityId;
        this.state = state;
        this.timestamp = timestamp;
    }

    public String getProcessId() {
        return processId;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getState() {
        return state;
    }

    public Date getTimestamp() {
        return timestamp;
    }
}
