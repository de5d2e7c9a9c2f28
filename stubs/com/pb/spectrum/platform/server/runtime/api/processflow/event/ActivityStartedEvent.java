// Stand-in for the platform runtime's activity-started event.
package com.pb.spectrum.platform.server.runtime.api.processflow.event;

import java.util.Date;

/**
 * An activity of a process flow run has started; it carries the activity's label and the id of
 * its parent.
 */
public class ActivityStartedEvent extends ActivityEvent {
    private final String label;
    private final String parentID;

    public ActivityStartedEvent(String processId, String activityId, String state, Date timestamp, String label,
            String parentID) {
        super(processId, activityId, state, timestamp);
        this.label = label;
        this.parentID = parentID;
    }

    public String getLabel() {
        return label;
    }

    public String getParentID() {
        return parentID;
    }
}
