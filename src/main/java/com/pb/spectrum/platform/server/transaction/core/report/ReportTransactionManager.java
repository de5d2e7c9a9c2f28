package com.pb.spectrum.platform.server.transaction.core.report;

import com.pb.spectrum.api.persistence.index.search.Search;
import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.transaction.api.report.Report;
import com.pb.spectrum.platform.server.transaction.api.report.ReportRegistration;
import com.pb.spectrum.platform.server.transaction.api.report.ReportTransactionException;
import com.pb.spectrum.platform.server.transaction.api.report.ReportTransactionProvider;

import java.util.List;
import java.util.Set;

/**
 * The ReportTransactionManager provides basic CRUD operations for {@link Report} persistence within the Platform Server.
 *
 */
public interface ReportTransactionManager extends ReportTransactionProvider {

    /**
     * Registers the given {@link ReportRegistration} and archives the report if the given {@link ReportConfiguration} specifies.
     *
     * @param jobId           The id of the job to which this report belongs
     * @param registration    The {@link ReportRegistration} to register.
     * @param reportConfig    The {@link ReportConfiguration} giving instructions on archiving
     * @return                The Report that was registered.
     * @throws                ReportTransactionException if any exception occurs during registration.
     */
    Report registerReport(String jobId, ReportRegistration registration, ReportConfiguration reportConfig) throws ReportTransactionException;
    
    /**
     * Returns the reports matching the given search, in the order the index returns them.
     */
    List<Report> listReports(Search search) throws ReportTransactionException;
    
    /**
     * Removes the report with the given id and returns it as it was found before removal.
     */
    Report removeReport(String id) throws ReportTransactionException;

    /**
     * Returns every report registered under the given job id, with duplicates dropped.
     */
    Set<Report> getReports(String jobId) throws ReportTransactionException;

    /**
     * Removes every report registered under the given job id, one report at a time.
     */
    void removeReports(String jobId) throws ReportTransactionException;

}
