// Stand-in for the platform runtime's activity-completed event.
package com.pb.spectrum.platform.server.runtime.api.processflow.event;

import java.util.Date;

/**
 * An activity of a process flow run has ended, with its return code and an optional message.
 */
public class ActivityCompletedEvent extends ActivityEvent {
    private final long returnCode;
    private final String message;

    public ActivityCompletedEvent(String processId, String activityId, String state, Date timestamp, long returnCode,
            String message) {
        super(processId, activityId, state, timestamp);
        this.returnCode = returnCode;
        this.message = message;
    }

    public long getReturnCode() {
        return returnCode;
    }

    public String getMessage() {
        return message;
    }
}
