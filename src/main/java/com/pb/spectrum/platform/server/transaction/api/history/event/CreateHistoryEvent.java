/*
 * Names a new history item along with its type, name and agent runtime; no timestamp is passed, so
 * HistoryEvent stamps it with the time the event is made.
 */
package com.pb.spectrum.platform.server.transaction.api.history.event;

import com.pb.spectrum.platform.server.transaction.api.history.types.FlowType;

/**
 * Creates the history item of a new job or process flow run.
 */
public class CreateHistoryEvent extends HistoryEvent {

    private final FlowType type;
    private final String itemName;
    private final String agentRuntimeId;

    public CreateHistoryEvent(String itemId, FlowType type, String itemName, String agentRuntimeId) {
        super(itemId);
        this.type = type;
        this.itemName = itemName;
        this.agentRuntimeId = agentRuntimeId;
    }

    public FlowType getType() {
        return type;
    }

    public String getItemName() {
        return itemName;
    }

    public String getAgentRuntimeId() {
        return agentRuntimeId;
    }
}
