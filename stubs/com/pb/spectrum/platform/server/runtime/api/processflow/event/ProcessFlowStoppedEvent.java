// Stand-in for the platform runtime's process-flow-stopped event.
package com.pb.spectrum.platform.server.runtime.api.processflow.event;

import java.util.Date;

/**
 * A process flow run was stopped, with an optional message saying why.
 */
public class ProcessFlowStoppedEvent extends ProcessFlowEvent {
    private final String message;

    public ProcessFlowStoppedEvent(String processId, String state, Date timestamp, String message) {
        super(processId, state, timestamp);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
