/*
 * Mutable bean that carries a report from what produced it toward storage. It checks nothing and
 * encodes nothing, so the raw bytes travel as given. Unlike Report, it has no id or job id, and it
 * holds the bytes unencoded along with the source, stage and job number.
 */
package com.pb.spectrum.platform.server.transaction.api.report;

import java.util.Date;

/**
 * A report handed in for storage. source and sourceStage name what produced it; a jobNumber, when
 * set, takes the source's place in an archived file's name.
 */
public class ReportRegistration {

    private String owner;
    private String name;
    private String outputFormat;
    private Date completed;
    /**
     * The array is kept by reference and returned as is. If a caller changes it after
     * setReportBytes, what gets stored changes too.
     */
    private byte[] reportBytes;
    private String source;
    private String sourceStage;
    /**
     * The job number is held as text, not a number, and is null when unset.
     */
    private String jobNumber;

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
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

    public Date getCompleted() {
        return completed;
    }

    public void setCompleted(Date completed) {
        this.completed = completed;
    }

    public byte[] getReportBytes() {
        return reportBytes;
    }

    public void setReportBytes(byte[] reportBytes) {
        this.reportBytes = reportBytes;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourceStage() {
        return sourceStage;
    }

    public void setSourceStage(String sourceStage) {
        this.sourceStage = sourceStage;
    }

    public String getJobNumber() {
        return jobNumber;
    }

    public void setJobNumber(String jobNumber) {
        this.jobNumber = jobNumber;
    }

    @Override
    public String toString() {
        // The bytes are left out, so logging a registration shows neither its contents nor their
        // size.
        return "ReportRegistration[name=" + name + ", outputFormat=" + outputFormat + ", owner=" + owner
                + ", completed=" + completed + ", source=" + source + ", sourceStage=" + sourceStage
                + ", jobNumber=" + jobNumber + "]";
    }
}
