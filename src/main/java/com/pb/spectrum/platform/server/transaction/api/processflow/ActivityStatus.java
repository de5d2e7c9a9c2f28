/*
 * Plain bean holding one activity's status fields. Whoever builds or reads a process flow run sets
 * and reads them here. It holds no logic, checks no value and ties no field to another, so callers
 * must keep the values consistent themselves.
 */
package com.pb.spectrum.platform.server.transaction.api.processflow;

import java.util.Date;

/**
 * Status of one activity of a process flow run, kept inside the run's history item. The
 * activityStatusId holds the id of a child run (such as a job) the activity started.
 */
public class ActivityStatus {

    private String activityId;
    private String activityStatusId;
    private String activityType;
    private String label;
    private String processId;
    private String state;
    /**
     * started and finished stay null until set, and nothing here ensures that finished comes after
     * started.
     */
    private Date started;
    private Date finished;
    /**
     * This is a primitive long, so an activity whose return code was never set reads as 0. That is
     * the same value as an activity that really returned 0.
     */
    private long returnCode;
    private String comment;

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getActivityStatusId() {
        return activityStatusId;
    }

    public void setActivityStatusId(String activityStatusId) {
        this.activityStatusId = activityStatusId;
    }

    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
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

    public long getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(long returnCode) {
        this.returnCode = returnCode;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
