package com.pb.spectrum.platform.server.transaction.api.history.event;

import com.pb.spectrum.platform.server.transaction.api.history.types.FlowState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Sets the item's state and appends comments; an end state also sets the finish time. The
 * comments are never null: null given counts as none.
 */
public class FinishHistoryEvent extends HistoryEvent {

    private final FlowState itemState;
    private final List<String> comments;

    public FinishHistoryEvent(String itemId, FlowState itemState, List<String> comments) {
        this(itemId, itemState, comments, null);
    }

    public FinishHistoryEvent(String itemId, FlowState itemState, List<String> comments, Date timestamp) {
        super(itemId, timestamp);
        this.itemState = itemState;
        this.comments = comments != null ? comments : new ArrayList<>();
    }

    public FlowState getItemState() {
        return itemState;
    }

    public List<String> getComments() {
        return comments;
    }
}
