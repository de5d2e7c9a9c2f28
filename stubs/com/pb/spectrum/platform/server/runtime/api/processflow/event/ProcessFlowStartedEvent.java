// Stand-in for the platform runtime's process-flow-started event.
package com.pb.spectrum.platform.server.runtime.api.processflow.event;

import java.util.Date;

/**
 * A process flow run has started.
 */
public class ProcessFlowStartedEvent extends ProcessFlowEvent {
    public ProcessFlowStartedEvent(String processId, String state, Date timestamp) {
        super(processId, state, timestamp);
    }
}
