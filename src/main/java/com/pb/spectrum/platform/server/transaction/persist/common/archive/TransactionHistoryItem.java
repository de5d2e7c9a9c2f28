/*
 * Holds the values of one archived job or process flow in fields that the constructor sets once,
 * plus a replaceable list of activity rows. Each getter returns the stored reference without
 * copying it. As a result, the comments list and the children list are shared with whoever passed
 * them in or reads them.
 */
package com.pb.spectrum.platform.server.transaction.persist.common.archive;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One archived job or process flow, written as a row of the archive workbook. A process flow's
 * activities are its children.
 */
public class TransactionHistoryItem {

    private final String id;
    /**
     * The item's sequence number. The archive test expects it as a numeric cell, for example 1.0.
     */
    private final int num;
    private final String name;
    private final String user;
    private final String type;
    private final Date started;
    private final Date finished;
    private final String status;
    /**
     * The record counts are held as long, so totals beyond the int range still fit.
     */
    private final long processed;
    private final long succeeded;
    private final long failed;
    private final long malformed;
    /**
     * Stored as the caller's list, so later changes to that list show through getComments.
     */
    private final List<String> comments;
    /**
     * Only the number of reports is kept, not the reports themselves.
     */
    private final int reportCount;
    /**
     * Starts as an empty list, so an item that never gets setChildren still returns a usable empty
     * list.
     */
    private List<TransactionHistoryItemChild> children = new ArrayList<>();

    /**
     * Takes every value except the children. Those are attached afterwards through setChildren, or
     * stay empty.
     */
    public TransactionHistoryItem(String id, int num, String name, String user, String type, Date started,
                                  Date finished, String status, long processed, long succeeded, long failed,
                                  long malformed, List<String> comments, int reportCount) {
        this.id = id;
        this.num = num;
        this.name = name;
        this.user = user;
        this.type = type;
        this.started = started;
        this.finished = finished;
        this.status = status;
        this.processed = processed;
        this.succeeded = succeeded;
        this.failed = failed;
        this.malformed = malformed;
        this.comments = comments;
        this.reportCount = reportCount;
    }

    public String getId() {
        return id;
    }

    public int getNum() {
        return num;
    }

    public String getName() {
        return name;
    }

    public String getUser() {
        return user;
    }

    public String getType() {
        return type;
    }

    public Date getStarted() {
        return started;
    }

    public Date getFinished() {
        return finished;
    }

    public String getStatus() {
        return status;
    }

    public long getProcessed() {
        return processed;
    }

    public long getSucceeded() {
        return succeeded;
    }

    public long getFailed() {
        return failed;
    }

    public long getMalformed() {
        return malformed;
    }

    public List<String> getComments() {
        return comments;
    }

    public int getReportCount() {
        return reportCount;
    }

    /** The activity rows; empty unless set. */
    public List<TransactionHistoryItemChild> getChildren() {
        return children;
    }

    /**
     * Replaces the reference outright, with no copy or merge. Passing null makes getChildren
     * return null.
     */
    public void setChildren(List<TransactionHistoryItemChild> children) {
        this.children = children;
    }
}
