/*
 * Small bean that names a stored report by id, name and output format. It holds no report bytes,
 * only what is needed to list a report and find it.
 */
package com.pb.spectrum.platform.server.transaction.api.report;

/**
 * Names a stored report on the history item of its job.
 */
public class ReportDescriptor {

    private String id;
    private String name;
    private String outputFormat;

    /**
     * The empty constructor lets the three fields be filled one by one through the setters.
     */
    public ReportDescriptor() {
    }

    public ReportDescriptor(String id, String name, String outputFormat) {
        this.id = id;
        this.name = name;
        this.outputFormat = outputFormat;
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

    public String getOutputFormat() {
        return outputFormat;
    }

    public void setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
    }
}
