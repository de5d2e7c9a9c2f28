// Stand-in for the platform runtime's process flow event.
package com.pb.spectrum.platform.server.runtime.api.processflow.event;

import java.util.Date;

/**
 * A change of a process flow run's state, e.g. "RUNNING", "SUCCEEDED" or "STOPPED".
 */
public abstract class ProcessFlowEvent {
    private final String processId;
    private final String state;
    private final Date timestamp;

    protected ProcessFlowEvent(String processId, String state, Date timestamp) {
        this.processId = processId;
        this.state = state;
        this.timestamp = timestamp;
    }

    public String getProcessId() {
        return processId;
    }

    public String getState() {
        return state;
    }

    public Date getTimestamp() {
        return timestamp;
    }
}
