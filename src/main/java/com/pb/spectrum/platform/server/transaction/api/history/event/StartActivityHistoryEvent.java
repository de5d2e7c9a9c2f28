/*
 * Carries an activity's status together with a parent id for a process flow's history item,
 * stamped with the time the event is made, since no timestamp is passed.
 */
package com.pb.spectrum.platform.server.transaction.api.history.event;

import com.pb.spectrum.platform.server.transaction.api.processflow.ActivityStatus;

/**
 * Adds the status of a started activity to a process flow's item.
 */
public class StartActivityHistoryEvent extends HistoryEvent {

    private final ActivityStatus activityStatus;
    private final String parentId;

    public StartActivityHistoryEvent(String itemId, ActivityStatus activityStatus, String parentId) {
        super(itemId);
        this.activityStatus = activityStatus;
        this.parentId = parentId;
    }

    public ActivityStatus getActivityStatus() {
        return activityStatus;
    }

    public String getParentId() {
        return parentId;
    }
}
