/*
 * Stores report records in the index and can also write each report's bytes to an archive file.
 * registerReport checks its arguments, stores a new Report with a random UUID through
 * handlePersist, and only then calls handleArchive. A storage failure therefore stops before any
 * file is written, while an archiving failure is only logged and leaves the stored report in
 * place. Lookups, listing and removal go straight to the shared IndexManager, which
 * setIndexManager must supply before start or any other method runs. removeReports reuses
 * getReports and removeReport, one report at a time.
 */
package com.pb.spectrum.platform.server.transaction.core.report.impl;

import com.pb.spectrum.api.persistence.index.IndexManager;
import com.pb.spectrum.api.persistence.index.search.Query;
import com.pb.spectrum.api.persistence.index.search.QueryBuilder;
import com.pb.spectrum.api.persistence.index.search.Search;
import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;
import com.pb.spectrum.platform.server.transaction.api.report.Report;
import com.pb.spectrum.platform.server.transaction.api.report.ReportDescriptor;
import com.pb.spectrum.platform.server.transaction.api.report.ReportRegistration;
import com.pb.spectrum.platform.server.transaction.api.report.ReportTransactionException;
import com.pb.spectrum.platform.server.transaction.core.report.ReportTransactionManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of the ReportTransactionManager interface.
 *
 */
public class ReportTransactionManagerImpl implements ReportTransactionManager {

    private static final Logger logger = LoggerFactory.getLogger(ReportTransactionManagerImpl.class);
    private static final String OUTPUT_REPORT_ARCHIVE_FILE_SEPARATOR = "_";
    /**
     * Bits of the configuration's filename template bitmask: 1 adds the date, 2 adds the source or
     * job number, and 4 adds the source stage. Each bit is tested on its own, so any combination
     * from 0 to 7 is accepted.
     */
    private static final int DATE_BITMASK = 1;
    private static final int SOURCE_BITMASK = 2;
    private static final int STAGE_BITMASK = 4;
    private IndexManager indexManager;

    public void setIndexManager(IndexManager indexManager) {
        this.indexManager = indexManager;
    }

    /**
     * Registers the Report type with the index manager; setIndexManager must have run first, or
     * this throws NullPointerException.
     */
    public void start() {
        indexManager.registerIndex(Report.class);
    }

    @Override
    public Report registerReport(String jobId, ReportRegistration registration, ReportConfiguration reportConfig) throws ReportTransactionException {
        if (logger.isDebugEnabled()) {
            logger.debug("Registering report " + registration + " with Configuration: " + reportConfig);
        }
        if (registration == null) {
            throw new IllegalArgumentException("Cannot register with null registration");
        }

        // These checks run only when the JVM has assertions enabled (-ea); otherwise a null field
        // goes on to the Report constructor or the archive writer without a check here.
        assert registration.getOwner() != null;
        assert registration.getName() != null;
        assert registration.getOutputFormat() != null;
        assert registration.getCompleted() != null;
        assert registration.getReportBytes() != null;

        if (reportConfig == null) {
            throw new IllegalArgumentException("Cannot register with null ReportConfiguration");
        }

        // Storage comes first: if it throws, the exception propagates and handleArchive is never
        // reached, so no archive file is written for a report that was not stored.
        final Report report = handlePersist(jobId, registration, reportConfig);

        handleArchive(registration, reportConfig);

        return report;
    }

    @ManagedOperation(description = "Retrieve the Report with the given Report ID")
    @ManagedOperationParameter(name = "id", description = "Report ID")
    public Report getReport(String id) throws ReportTransactionException {
        // Exceptions from the index manager are passed on as they are here, unlike in removeReport
        // and handlePersist, which wrap them.
        return indexManager.find(Report.class, id);
    }

    public Set<Report> getReports(String jobId) throws ReportTransactionException {
        Query query = QueryBuilder.builder()
                .term("jobId", jobId)
                .build();

        Collection<Report> reports = indexManager.search(Report.class, new Search(query));

        // Copying into a HashSet drops any results that are equal under Report's equals.
        return new HashSet<>(reports);
    }

    public void removeReports(String jobId) throws ReportTransactionException {
        // Each report is removed by id through removeReport; if one removal throws, the rest of
        // the set stays in the index.
        Set<Report> reports = getReports(jobId);
        for (Report report : reports) {
            removeReport(report.getId());
        }
    }

    @Override
    public List<Report> listReports(Search search) throws ReportTransactionException {
        return indexManager.search(Report.class, search);
    }

    /**
     * Query for report descriptors
     * @return a collection of ReportDescriptors
     * @throws ReportTransactionException when an exception occurs listing reports
     */
    public Collection<ReportDescriptor> listReports(String jobId) throws ReportTransactionException {
        // Reads descriptors from the job's ExecutionHistoryItem rather than from the Report index,
        // and returns null, not an empty collection, when no item exists for jobId.
        ExecutionHistoryItem item = indexManager.find(ExecutionHistoryItem.class, jobId);
        return item != null ? item.getReports() : null;
    }

    @Override
    @ManagedOperation(description = "Remove the Report with the given Report ID")
    @ManagedOperationParameter(name = "id", description = "Report ID")
    @Transactional
    public Report removeReport(String id) throws ReportTransactionException {
        if (logger.isDebugEnabled()) {
            logger.debug( "Removing report " + id );
        }
        try {
            // The record is fetched before removal so that it can still be returned to the caller
            // once it is gone from the index.
            Report removedReport = indexManager.find(Report.class, id);
            indexManager.remove(Report.class, id, false);
            return removedReport;
        } catch (Throwable e) {
            throw new ReportTransactionException(e);
        }
    }

    @Transactional
    Report handlePersist(String jobId, ReportRegistration registration, ReportConfiguration reportConfig) throws ReportTransactionException {
        // Each registration gets a fresh random id, so registering the same ReportRegistration
        // twice creates two separate Report records.
        final String reportId = UUID.randomUUID().toString();
        final Report report = new Report(reportId, jobId, registration.getName(), registration.getOutputFormat(),
                registration.getOwner(), registration.getCompleted(), registration.getReportBytes());

        try {
            indexManager.persist(report, true);
            return report;
        } catch (Throwable e) {
            throw new ReportTransactionException(e);
        }
    }

    private void handleArchive(ReportRegistration registration, ReportConfiguration reportConfig) {
        // With archiving on, an existing file is kept unless the configuration allows overwriting,
        // and I/O errors are logged as warnings rather than passed to the caller.
        if (reportConfig.getArchiveReport()) {
            File reportFile = generateArchiveReportFilename(registration, reportConfig);

            if (reportFile.exists() &&
                    !reportConfig.getArchiveOverwriteExisting()) {
                logger.warn("Report file target exists '" + reportFile + "', not overwriting.");
            } else {
                try {
                    if (reportFile.exists()) {
                        reportFile.delete();
                    }
                    // Commons IO creates any missing parent directories of the target before
                    // writing the bytes.
                    FileUtils.writeByteArrayToFile(reportFile, registration.getReportBytes());
                } catch (IOException e) {
                    logger.warn("Error archiving report '" + reportFile + "'", e);
                }
            }
        }
    }

    private File generateArchiveReportFilename(ReportRegistration registration, ReportConfiguration reportConfig) {
        // The name is the registration name, then optional parts in the fixed order date, stage,
        // source, each preceded by an underscore, then a dot and the output format. For example,
        // name Summary, bitmask 6, stage Geocode, job number 12 and format pdf give
        // Summary_Geocode_Job12.pdf.
        StringBuilder reportFileName = new StringBuilder(registration.getName());
        String sourceStage = registration.getSourceStage();
        // An empty stage is turned into null, so the stage bit adds nothing for it rather than a
        // bare underscore.
        sourceStage = sourceStage != null && sourceStage.length() > 0 ? sourceStage : null;

        //if date template flag appended, add it
        if ((reportConfig.getArchiveOutputFilenameTemplateBitmask() & DATE_BITMASK) > 0) {
            reportFileName.append(OUTPUT_REPORT_ARCHIVE_FILE_SEPARATOR);
            // The date is the current day in the JVM's default time zone at archive time, not the
            // registration's completion time.
            reportFileName.append(new SimpleDateFormat("MM-dd-yyyy").format(new Date()));
        }

        if (sourceStage != null && (reportConfig.getArchiveOutputFilenameTemplateBitmask() & STAGE_BITMASK) > 0) {
            reportFileName.append(OUTPUT_REPORT_ARCHIVE_FILE_SEPARATOR);
            reportFileName.append(sourceStage);
        }

        if ((reportConfig.getArchiveOutputFilenameTemplateBitmask() & SOURCE_BITMASK) > 0) {
            String source = registration.getSource();
            // A non-empty job number replaces the source, so source Batch with job number 12 gives
            // Job12.
            if (!StringUtils.isEmpty(registration.getJobNumber())) {
                source = "Job" + registration.getJobNumber();
            }
            reportFileName.append(OUTPUT_REPORT_ARCHIVE_FILE_SEPARATOR);
            // A null, empty or whitespace-only source becomes NoSource, so bitmask 2 with neither
            // a source nor a job number gives, for example, Summary_NoSource.pdf.
            reportFileName.append(source != null && !source.trim().equals("") ? source : "NoSource");
        }

        reportFileName.append(".").append(registration.getOutputFormat());

        // The name is resolved against the configured archive path as its parent directory.
        return new File(reportConfig.getArchivePath(), reportFileName.toString());
    }
}
