/*
 * Carries the state a run starts in and when it started; a null timestamp becomes the time the
 * event is made.
 */
package com.pb.spectrum.platform.server.transaction.api.history.event;

import com.pb.spectrum.platform.server.transaction.api.history.types.FlowState;

import java.util.Date;

/**
 * Marks the item started: its state and start time.
 */
public class StartHistoryEvent extends HistoryEvent {

    private final FlowState itemState;

    public StartHistoryEvent(String itemId, FlowState itemState, Date timestamp) {
        super(itemId, timestamp);
        this.itemState = itemState;
    }

    public FlowState getItemState() {
        return itemState;
    }
}
