/*
 * Mutable bean for one process flow run, filled through setters and read through getters without
 * any checks. The dates and state stay null until set, and processNum reads 0 until set. The
 * getters hand out the live lists, so callers that change them change this status.
 */
package com.pb.spectrum.platform.server.transaction.api.processflow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Process flow view of a history item. processFlowId is the flow's name, which ACEs are keyed on.
 * The comment and activity status lists are never null: a null list given counts as empty.
 */
public class ProcessFlowStatus {

    private String processFlowId;
    /**
     * This is an int with default 0, so a status whose number was never set reads 0.
     */
    private int processNum;
    private String startedBy;
    private Date started;
    /**
     * finished stays null until set, and nothing here checks that it comes after started.
     */
    private Date finished;
    private String state;
    private List<String> comments = new ArrayList<>();
    private List<ActivityStatus> activitiesStatus = new ArrayList<>();

    public String getProcessFlowId() {
        return processFlowId;
    }

    public void setProcessFlowId(String processFlowId) {
        this.processFlowId = processFlowId;
    }

    public int getProcessNum() {
        return processNum;
    }

    public void setProcessNum(int processNum) {
        this.processNum = processNum;
    }

    public String getStartedBy() {
        return startedBy;
    }

    public void setStartedBy(String startedBy) {
        this.startedBy = startedBy;
    }

    public Date getStarted() {
        return started;
    }

    public void setStarted(Date started) {
        this.started = started;
    }

    public Date getFinished() {
        return finished;
    }

    public void setFinished(Date finished) {
        this.finished = finished;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public List<String> getComments() {
        return comments;
    }

    /**
     * The setter stores the given list itself, not a copy, so later changes by the caller are seen
     * here.
     */
    public void setComments(List<String> comments) {
        this.comments = comments != null ? comments : new ArrayList<>();
    }

    public List<ActivityStatus> getActivitiesStatus() {
        return activitiesStatus;
    }

    public void setActivitiesStatus(List<ActivityStatus> activitiesStatus) {
        // A null argument is replaced by a fresh empty list, so callers can iterate without a null
        // check.
        this.activitiesStatus = activitiesStatus != null ? activitiesStatus : new ArrayList<>();
    }
}
