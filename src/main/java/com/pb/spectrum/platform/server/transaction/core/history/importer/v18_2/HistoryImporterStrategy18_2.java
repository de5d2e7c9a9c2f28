package com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2;

import com.pb.spectrum.api.persistence.index.IndexManager;
import com.pb.spectrum.common.zip.ZipUtils;
import com.pb.spectrum.platform.server.transaction.core.history.importer.HistoryImporterConstants;
import com.pb.spectrum.platform.server.transaction.core.history.importer.HistoryImporterStrategy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to import history artifacts for version 18.2
 */
public class HistoryImporterStrategy18_2 implements HistoryImporterStrategy, HistoryImporterConstants {

    /** The Logger */
    private static final Logger logger = LoggerFactory.getLogger(HistoryImporterStrategy18_2.class);

    /** The IndexManager used for processing */
    private IndexManager indexManager;

    /** The ExecutionHistoryImporter used to import execution history items */
    private ExecutionHistoryImporter executionHistoryImporter;

    /** The ReportImporter used to import reports */
    private ReportImporter reportImporter;

    /** The JobSnapshotImporter used to import job snapshots */
    private JobSnapshotImporter jobSnapshotImporter;

    /** The ResourceBundleImporter used to import resource bundles */
    private ResourceBundleImporter resourceBundleImporter;

    /** The ProcessFlowSnapshotImporter used to import process flow snapshots */
    private ProcessFlowSnapshotImporter processFlowSnapshotImporter;

    /** The TransactionImporter used to import service transactions */
    private TransactionImporter transactionImporter;

    /**
     * Set the ExecutionHistoryImporter used by this class
     * 
     * @param executionHistoryImporter the {@code ExecutionHistoryImporter} to use for importing history items
     */
    public void setExecutionHistoryImporter(ExecutionHistoryImporter executionHistoryImporter) {
        this.executionHistoryImporter = executionHistoryImporter;
    }

    /**
     * Set the {@code ReportImporter}
     * 
     * @param reportImporter The {@code ReportImporter} to set
     */
    public void setReportImporter(ReportImporter reportImporter) {
        this.reportImporter = reportImporter;
    }

    /**
     * Set the IndexManager used for processing
     * 
     * @param indexManager The IndexManager to use for processing
     */
    public void setIndexManager(IndexManager indexManager) {
        this.indexManager = indexManager;
    }

    /**
     * Set the JobSnapshotImporter
     * 
     * @param jobSnapshotImporter JobSnapshotImporter to import job snapshots
     */
    public void setJobSnapshotImporter(JobSnapshotImporter jobSnapshotImporter) {
        this.jobSnapshotImporter = jobSnapshotImporter;
    }

    /**
     * Set the ResourceBundleImporter used by this strategy
     * 
     * @param resourceBundleImporter ResourceBundleImporter used by this strategy
     */
    public void setResourceBundleImporter(ResourceBundleImporter resourceBundleImporter) {
        this.resourceBundleImporter = resourceBundleImporter;
    }

    /**
     * Set the ProcessFlowSnapshotImporter used by this strategy
     * 
     * @param processFlowSnapshotImporter ProcessFlowSnapshotImporter used by this strategy
     */
    public void setProcessFlowSnapshotImporter(ProcessFlowSnapshotImporter processFlowSnapshotImporter) {
        this.processFlowSnapshotImporter = processFlowSnapshotImporter;
    }

    /**
     * Set the TransactionImporter
     * 
     * @param transactionImporter The TransactionImporter to use
     */
    public void setTransactionImporter(TransactionImporter transactionImporter) {
        this.transactionImporter = transactionImporter;
    }

    @Override
    public void importHistory(File archiveFile) throws IOException {
        // Logged once per archive; each section found adds its own start and count messages.
        logger.info("Importing history items, reports, job snapshots, resource bundles, process flow snapshots and service transactions");

        // Each section reopens the archive by path and looks for its own entry. Sections run one
        // after another in this fixed order, and an exception in any section stops the ones after
        // it.
        try (InputStream executionHistoryStream = ZipUtils.getInputStream(archiveFile.toPath(),
            new ArchiveFileFilter(EXECUTION_HISTORY_FILE))) {
            // A null stream means the entry is absent, so the section is skipped.
            // Try-with-resources accepts a null resource and does not call close on it.
            if (executionHistoryStream != null) {
                logger.info("Importing history items");
                // Wall-clock timing, used only for the log message.
                long start = System.currentTimeMillis();
                // An importer is used only when its entry exists. An unset importer therefore
                // fails with a NullPointerException only for archives that contain that entry.
                long count = executionHistoryImporter.importHistoryItems(indexManager, executionHistoryStream);
                long stop = System.currentTimeMillis();
                // The count is the number of records read, logged for example as "Imported 1020
                // items in 350ms".
                logger.info("Imported {} items in {}ms", count, stop - start);
            }
        }

        try (InputStream reportsStream = ZipUtils.getInputStream(archiveFile.toPath(),
            new ArchiveFileFilter(REPORTS_FILE))) {
            if (reportsStream != null) {
                logger.info("Importing reports");
                long start = System.currentTimeMillis();
                // All sections share the same IndexManager set on this strategy.
                long count = reportImporter.importReports(indexManager, reportsStream);
                long stop = System.currentTimeMillis();
                logger.info("Imported {} items in {}ms", count, stop - start);
            }
        }

        try (InputStream jobSnapshotsStream = ZipUtils.getInputStream(archiveFile.toPath(),
            new ArchiveFileFilter(JOB_SNAPSHOT_FILE))) {
            if (jobSnapshotsStream != null) {
                logger.info("Importing job snapshots");
                long start = System.currentTimeMillis();
                long count = jobSnapshotImporter.importSnapshots(indexManager, jobSnapshotsStream);
                long stop = System.currentTimeMillis();
                logger.info("Imported {} items in {}ms", count, stop - start);
            }
        }

        try (InputStream resourceBundlesStream = ZipUtils.getInputStream(archiveFile.toPath(),
            new ArchiveFileFilter(RESOURCE_BUNDLE_FILE))) {
            if (resourceBundlesStream != null) {
                logger.info("Importing resource bundles");
                long start = System.currentTimeMillis();
                long count = resourceBundleImporter.importResourceBundles(indexManager, resourceBundlesStream);
                long stop = System.currentTimeMillis();
                logger.info("Imported {} items in {}ms", count, stop - start);
            }
        }

        try (InputStream processFlowSnapshotsStream = ZipUtils.getInputStream(archiveFile.toPath(),
            new ArchiveFileFilter(PROCESSFLOW_SNAPSHOT_FILE))) {
            if (processFlowSnapshotsStream != null) {
                logger.info("Importing process flow snapshots");
                long start = System.currentTimeMillis();
                long count = processFlowSnapshotImporter.importSnapshots(indexManager, processFlowSnapshotsStream);
                long stop = System.currentTimeMillis();
                logger.info("Imported {} items in {}ms", count, stop - start);
            }
        }

        try (InputStream transactionsStream = ZipUtils.getInputStream(archiveFile.toPath(),
            new ArchiveFileFilter(TRANSACTION_FILE))) {
            if (transactionsStream != null) {
                logger.info("Importing service transactions");
                long start = System.currentTimeMillis();
                long count = transactionImporter.importRecords(indexManager, transactionsStream);
                long stop = System.currentTimeMillis();
                logger.info("Imported {} items in {}ms", count, stop - start);
            }
        }

    }
}
