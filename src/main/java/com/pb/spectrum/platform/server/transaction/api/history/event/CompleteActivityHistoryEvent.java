/*
 * Carries the outcome of one activity inside a process flow's history item: the item is named
 * through HistoryEvent and the activity by activityId. A null timestamp given to the constructor
 * is replaced by HistoryEvent with the time the event is made.
 */
package com.pb.spectrum.platform.server.transaction.api.history.event;

import com.pb.spectrum.platform.server.transaction.api.history.types.FlowState;

import java.util.Date;

/**
 * Completes an activity of a process flow's item: its end state, finish time, return code and
 * comment.
 */
public class CompleteActivityHistoryEvent extends HistoryEvent {

    private final String activityId;
    private final FlowState itemState;
    /**
     * A long passed through unchanged, next to the end state and comment.
     */
    private final long returnCode;
    private final String comment;

    public CompleteActivityHistoryEvent(String itemId, String activityId, FlowState itemState, Date timestamp,
            long returnCode, String comment) {
        super(itemId, timestamp);
        this.activityId = activityId;
        this.itemState = itemState;
        this.returnCode = returnCode;
        this.comment = comment;
    }

    public String getActivityId() {
        return activityId;
    }

    public FlowState getItemState() {
        return itemState;
    }

    public long getReturnCode() {
        return returnCode;
    }

    public String getComment() {
        return comment;
    }
}
