// Stand-in for the platform runtime's process-flow-completed event.
package com.pb.spectrum.platform.server.runtime.api.processflow.event;

import java.util.Date;

/**
 * A process flow run has completed.
 */
public class ProcessFlowCompletedEvent extends ProcessFlowEvent {
    public ProcessFlowCompletedEvent(String processId, String state, Date timestamp) {
        super(processId, state, timestamp);
    }
}
