/*
 * Holds the six values of one activity row, set once by the constructor and returned unchanged by
 * the getters. Unlike its parent item, it has no setters and no children.
 */
package com.pb.spectrum.platform.server.transaction.persist.common.archive;

import java.util.Date;

/**
 * One activity of an archived process flow, written as a row under its flow's row.
 */
public class TransactionHistoryItemChild {

    private final String label;
    private final String state;
    /**
     * Kept as long, even where callers pass an int return code.
     */
    private final long returnCode;
    private final Date started;
    private final Date finished;
    /**
     * A single comment string, whereas the parent item keeps a list of comments.
     */
    private final String comment;

    public TransactionHistoryItemChild(String label, String state, long returnCode, Date started, Date finished,
                                       String comment) {
        this.label = label;
        this.state = state;
        this.returnCode = returnCode;
        this.started = started;
        this.finished = finished;
        this.comment = comment;
    }

    public String getLabel() {
        return label;
    }

    public String getState() {
        return state;
    }

    public long getReturnCode() {
        return returnCode;
    }

    public Date getStarted() {
        return started;
    }

    public Date getFinished() {
        return finished;
    }

    public String getComment() {
        return comment;
    }
}
