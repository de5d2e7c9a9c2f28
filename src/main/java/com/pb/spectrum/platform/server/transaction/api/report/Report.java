/*
 * Index document for one job report, stored in the "platform_report" index under its @Id field.
 * The constructor turns raw bytes into Base64 text once, and getReportBytes decodes that text on
 * each call. So the stored form is always text and the byte form is derived from it. The
 * no-argument constructor and setters let an instance be filled field by field, including
 * reportContents as ready-made Base64 text.
 */
package com.pb.spectrum.platform.server.transaction.api.report;

import com.pb.spectrum.api.persistence.index.Document;
import com.pb.spectrum.api.persistence.index.Id;

import java.util.Base64;
import java.util.Date;

/**
 * A stored report of a job. The report's bytes are kept as Base64 text in reportContents, which is
 * also what an imported archive supplies.
 */
@Document(indexName = "platform_report")
public class Report {

    @Id
    private String id;
    private String jobId;
    private String name;
    private String outputFormat;
    private String owner;
    private Date completed;
    private String reportContents;

    public Report() {
    }

    public Report(String id, String jobId, String name, String outputFormat, String owner, Date completed,
            byte[] reportBytes) {
        this.id = id;
        this.jobId = jobId;
        this.name = name;
        this.outputFormat = outputFormat;
        this.owner = owner;
        this.completed = completed;
        // This uses the basic encoder, which writes no line breaks, e.g. the bytes {1, 2, 3}
        // become "AQID". Null bytes leave the contents null rather than empty.
        this.reportContents = reportBytes != null ? Base64.getEncoder().encodeToString(reportBytes) : null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    public void setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Date getCompleted() {
        return completed;
    }

    public void setCompleted(Date completed) {
        this.completed = completed;
    }

    /**
     * The report's bytes as Base64 text.
     */
    public String getReportContents() {
        return reportContents;
    }

    public void setReportContents(String reportContents) {
        this.reportContents = reportContents;
    }

    /**
     * Decodes the stored contents; null when there are none. Line breaks in the text are skipped.
     */
    public byte[] getReportBytes() {
        // Decoding runs on every call and yields a new array each time. Callers may change that
        // array without touching reportContents.
        return reportContents != null ? Base64.getMimeDecoder().decode(reportContents) : null;
    }

    @Override
    public String toString() {
        // The contents are left out, so logging a report never prints its Base64 body.
        return "Report[id=" + id + ", jobId=" + jobId + ", name=" + name + ", outputFormat=" + outputFormat
                + ", owner=" + owner + ", completed=" + completed + "]";
    }
}
