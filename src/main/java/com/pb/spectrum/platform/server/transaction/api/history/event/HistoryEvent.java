package com.pb.spectrum.platform.server.transaction.api.history.event;

import java.util.Date;

/**
 * A change to one history item, named by its item id. The timestamp is the time the event was
 * made unless a date is given.
 */
public abstract class HistoryEvent {

    private final String itemId;
    private final Date timestamp;

    protected HistoryEvent(String itemId) {
        this(itemId, null);
    }

    /**
     * @param timestamp the time of the change; null stands for the time the event is made
     */
    protected HistoryEvent(String itemId, Date timestamp) {
        this.itemId = itemId;
        this.timestamp = timestamp != null ? timestamp : new Date();
    }

    public String getItemId() {
        return itemId;
    }

    public Date getTimestamp() {
        return timestamp;
    }
}
