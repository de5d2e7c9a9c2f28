/*
 * Holds one execution history record as plain fields with getters and setters, marked for the
 * platform_execution_history index. Its three list fields start empty and are never null:
 * setComments swaps in a fresh list for null, addComments ignores null, and activity statuses and
 * reports have no setter, only add methods. The getters return the live lists, so a caller that
 * adds to them changes this item.
 */
package com.pb.spectrum.platform.server.transaction.api.history;

import com.pb.spectrum.api.persistence.index.Document;
import com.pb.spectrum.api.persistence.index.Id;
import com.pb.spectrum.platform.server.transaction.api.processflow.ActivityStatus;
import com.pb.spectrum.platform.server.transaction.api.report.ReportDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * One run of a job or process flow as kept in the history index. The id is the run's string id;
 * itemID is the sequential number drawn at creation. The comment, activity status and report
 * lists are never null: a null list given counts as empty.
 */
@Document(indexName = "platform_execution_history")
public class ExecutionHistoryItem {

    @Id
    private String id;
    private String name;
    private int itemID;
    private String agentRuntimeId;
    private Date started;
    private Date finished;
    private String status;
    private String type;
    private String user;
    /**
     * Stored on its own, not computed from the three counts below: with counts 5, 2 and 1 it stays
     * 0 until setRecordsProcessed(8) is called.
     */
    private long recordsProcessed;
    private long recordsSucceeded;
    private long recordsFailed;
    private long recordsMalformed;
    /**
     * Id of the parent item for a nested run; null until it is set.
     */
    private String parentHistoryItemId;
    /**
     * Initialized here, so even an item made by the no-argument constructor has empty lists rather
     * than null ones.
     */
    private List<String> comments = new ArrayList<>();
    private List<ActivityStatus> activitiesStatus = new ArrayList<>();
    private List<ReportDescriptor> reports = new ArrayList<>();

    /**
     * Leaves every field at its default: id null, counts 0, lists empty.
     */
    public ExecutionHistoryItem() {
    }

    public ExecutionHistoryItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getItemID() {
        return itemID;
    }

    public void setItemID(int itemID) {
        this.itemID = itemID;
    }

    public String getAgentRuntimeId() {
        return agentRuntimeId;
    }

    public void setAgentRuntimeId(String agentRuntimeId) {
        this.agentRuntimeId = agentRuntimeId;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public long getRecordsProcessed() {
        return recordsProcessed;
    }

    public void setRecordsProcessed(long recordsProcessed) {
        this.recordsProcessed = recordsProcessed;
    }

    public long getRecordsSucceeded() {
        return recordsSucceeded;
    }

    public void setRecordsSucceeded(long recordsSucceeded) {
        this.recordsSucceeded = recordsSucceeded;
    }

    public long getRecordsFailed() {
        return recordsFailed;
    }

    public void setRecordsFailed(long recordsFailed) {
        this.recordsFailed = recordsFailed;
    }

    public long getRecordsMalformed() {
        return recordsMalformed;
    }

    public void setRecordsMalformed(long recordsMalformed) {
        this.recordsMalformed = recordsMalformed;
    }

    public String getParentHistoryItemId() {
        return parentHistoryItemId;
    }

    public void setParentHistoryItemId(String parentHistoryItemId) {
        this.parentHistoryItemId = parentHistoryItemId;
    }

    public List<String> getComments() {
        return comments;
    }

    public void setComments(List<String> comments) {
        // Replaces rather than appends: the given list itself is stored, so later changes to it
        // show in this item, while null yields a fresh empty list.
        this.comments = comments != null ? comments : new ArrayList<>();
    }

    /**
     * The argument is not checked, so a null comment is stored as an element.
     */
    public void addComment(String comment) {
        comments.add(comment);
    }

    /**
     * Appends the given comments in order; null adds nothing.
     */
    public void addComments(List<String> comments) {
        if (comments != null) {
            // addAll copies the elements, so the caller's list stays separate from this item's
            // list.
            this.comments.addAll(comments);
        }
    }

    public List<ActivityStatus> getActivitiesStatus() {
        return activitiesStatus;
    }

    public void addActivityStatus(ActivityStatus activityStatus) {
        activitiesStatus.add(activityStatus);
    }

    /**
     * Returns the live list typed as Collection, so callers lose index access but can still add or
     * remove entries.
     */
    public Collection<ReportDescriptor> getReports() {
        return reports;
    }

    public void addReport(ReportDescriptor report) {
        reports.add(report);
    }
}
