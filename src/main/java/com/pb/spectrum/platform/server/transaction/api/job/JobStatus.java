/*
 * Mutable bean that carries one job's state out of its history item. Callers fill it through
 * setters and read it through getters, and nothing here checks values or ties one field to
 * another. resourceBundles has no setter, so through this class it grows only by appending.
 * toString keeps log lines short by printing reports and bundles as counts only.
 */
package com.pb.spectrum.platform.server.transaction.api.job;

import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundle;
import com.pb.spectrum.platform.server.transaction.api.report.ReportDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Job view of a history item: num is the item's sequential number, parentId the process flow run
 * that started the job. The comment, report and resource bundle lists are never null: a null list
 * given counts as empty.
 */
public class JobStatus {

    private String id;
    private int num;
    private String name;
    private String user;
    private Date started;
    private Date finished;
    private String status;
    /**
     * These counters default to 0 until set. This class does not check that processed equals
     * succeeded plus failed plus malformed.
     */
    private long recordsProcessed;
    private long recordsSucceeded;
    private long recordsFailed;
    private long recordsMalformed;
    /**
     * The list setters keep the caller's list itself rather than a copy, so later changes by the
     * caller show through this object.
     */
    private List<String> comments = new ArrayList<>();
    private List<ReportDescriptor> reports = new ArrayList<>();
    private String parentId;
    /**
     * It starts empty and has no setter, so it is filled only by addResourceBundles or by changing
     * the list the getter returns.
     */
    private List<ResourceBundle> resourceBundles = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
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

    public List<String> getComments() {
        return comments;
    }

    public void setComments(List<String> comments) {
        this.comments = comments != null ? comments : new ArrayList<>();
    }

    public List<ReportDescriptor> getReports() {
        return reports;
    }

    public void setReports(List<ReportDescriptor> reports) {
        this.reports = reports != null ? reports : new ArrayList<>();
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * This returns the live list, so anything a caller adds to it changes this status.
     */
    public List<ResourceBundle> getResourceBundles() {
        return resourceBundles;
    }

    /**
     * Appends the given bundles; null adds nothing.
     */
    public void addResourceBundles(Collection<ResourceBundle> bundles) {
        // Because of this check, callers can pass an absent collection straight through.
        // Duplicates are not filtered, so adding the same bundles twice lists them twice.
        if (bundles != null) {
            resourceBundles.addAll(bundles);
        }
    }

    @Override
    public String toString() {
        // Unset strings print as "null" and dates print through Date.toString. Comments print in
        // full, but reports and bundles show only their counts, e.g. "reports=2".
        return "JobStatus[id=" + id + ", num=" + num + ", name=" + name + ", user=" + user + ", status=" + status
                + ", started=" + started + ", finished=" + finished + ", processed=" + recordsProcessed
                + ", succeeded=" + recordsSucceeded + ", failed=" + recordsFailed + ", malformed="
                + recordsMalformed + ", parentId=" + parentId + ", comments=" + comments + ", reports="
                + reports.size() + ", resourceBundles=" + resourceBundles.size() + "]";
    }
}
