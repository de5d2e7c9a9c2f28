/*
 * Reports the running record counts for one item, stamped with the time the event is made, since
 * no timestamp is passed.
 */
package com.pb.spectrum.platform.server.transaction.api.history.event;

/**
 * Carries a run's record counts so far; the processed count is the sum of the three.
 */
public class ProgressHistoryEvent extends HistoryEvent {

    private final long recordsSucceeded;
    private final long recordsFailed;
    private final long recordsMalformed;

    public ProgressHistoryEvent(String itemId, long recordsSucceeded, long recordsFailed, long recordsMalformed) {
        super(itemId);
        this.recordsSucceeded = recordsSucceeded;
        this.recordsFailed = recordsFailed;
        this.recordsMalformed = recordsMalformed;
    }

    public long getRecordsSucceeded() {
        return recordsSucceeded;
    }

    public long getRecordsFailed() {
        return recordsFailed;
    }

    public long getRecordsMalformed() {
        return recordsMalformed;
    }

    /**
     * Summed on every call rather than stored: counts of 5, 2 and 1 give 8.
     */
    public long getRecordsProcessed() {
        return recordsSucceeded + recordsFailed + recordsMalformed;
    }
}
