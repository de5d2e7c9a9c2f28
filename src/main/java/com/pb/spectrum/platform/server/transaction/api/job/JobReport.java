package com.pb.spectrum.platform.server.transaction.api.job;

import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.transaction.api.report.ReportRegistration;

/**
 * A report a job produced, with the configuration that says whether and where to archive it.
 */
public class JobReport {

    private final ReportRegistration reportRegistration;
    private final ReportConfiguration reportConfiguration;

    public JobReport(ReportRegistration reportRegistration, ReportConfiguration reportConfiguration) {
        this.reportRegistration = reportRegistration;
        this.reportConfiguration = reportConfiguration;
    }

    public ReportRegistration getReportRegistration() {
        return reportRegistration;
    }

    public ReportConfiguration getReportConfiguration() {
        return reportConfiguration;
    }
}
