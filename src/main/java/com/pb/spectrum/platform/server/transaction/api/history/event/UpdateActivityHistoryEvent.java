package com.pb.spectrum.platform.server.transaction.api.history.event;

/**
 * Links an activity of a process flow's item to a child run: the activity is found by its id, or
 * by the child id when no activity id is given.
 */
public class UpdateActivityHistoryEvent extends HistoryEvent {

    private final String activityId;
    private final String activityType;
    private final String childId;

    public UpdateActivityHistoryEvent(String itemId, String activityId, String activityType, String childId) {
        super(itemId);
        this.activityId = activityId;
        this.activityType = activityType;
        this.childId = childId;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getActivityType() {
        return activityType;
    }

    public String getChildId() {
        return childId;
    }
}
