package com.pb.spectrum.platform.server.transaction.core.job.impl;

import com.pb.spectrum.api.persistence.index.IndexManager;
import com.pb.spectrum.api.persistence.index.search.Search;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.acl.AclConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.archive.ArchiveConfiguration;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.DataflowStatistics;
import com.pb.spectrum.platform.server.runtime.api.job.JobProcessState;
import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundle;
import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundleTransactionException;
import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;
import com.pb.spectrum.platform.server.transaction.api.history.HistoryTransactionException;
import com.pb.spectrum.platform.server.transaction.api.history.event.CreateHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.event.FinishHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.event.ProgressHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.types.FlowState;
import com.pb.spectrum.platform.server.transaction.api.history.types.FlowType;
import com.pb.spectrum.platform.server.transaction.api.job.JobReport;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionException;
import com.pb.spectrum.platform.server.transaction.api.report.Report;
import com.pb.spectrum.platform.server.transaction.api.report.ReportDescriptor;
import com.pb.spectrum.platform.server.transaction.api.report.ReportRegistration;
import com.pb.spectrum.platform.server.transaction.core.bundle.ResourceBundleTransactionManager;
import com.pb.spectrum.platform.server.transaction.core.history.HistoryTransactionManager;
import com.pb.spectrum.platform.server.transaction.core.job.JobTransactionManager;
import com.pb.spectrum.platform.server.transaction.core.processflow.ProcessFlowTransactionManager;
import com.pb.spectrum.platform.server.transaction.core.report.ReportTransactionManager;
import com.pb.spectrum.platform.server.transaction.persist.common.history.HistoryItemUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.transaction.annotation.Transactional;

/**
 * Job status itself lives in history items; this class adds the dataflow snapshot, ACL entry,
 * reports and resource bundles around them.
 */
public class JobTransactionManagerImpl implements JobTransactionManager {
    private static final Logger logger = LoggerFactory.getLogger(JobTransactionManagerImpl.class);

    private IndexManager indexManager;
    private ReportTransactionManager reportTransactionManager;
    private ResourceBundleTransactionManager resourceBundleTransactionManager;
    private AclConfigurationProvider aclConfigurationProvider;
    private ProcessFlowTransactionManager processFlowTransactionManager;
    private HistoryTransactionManager historyTransactionManager;

    public void setIndexManager(IndexManager indexManager) {
        this.indexManager = indexManager;
    }

    public void setReportTransactionManager(ReportTransactionManager transManager) {
        this.reportTransactionManager = transManager;
    }

    public void setResourceBundleTransactionManager(ResourceBundleTransactionManager resourceBundleTransactionManager) {
        this.resourceBundleTransactionManager = resourceBundleTransactionManager;
    }

    public void setAclConfigurationProvider(AclConfigurationProvider provider) {
        this.aclConfigurationProvider = provider;
    }

    public void setProcessFlowTransactionManager(ProcessFlowTransactionManager processFlowTransactionManager) {
        this.processFlowTransactionManager = processFlowTransactionManager;
    }

    public void setHistoryTransactionManager(HistoryTransactionManager historyTransactionManager) {
        this.historyTransactionManager = historyTransactionManager;
    }

    @SystemMethod
    public void start() {
        // The snapshot index must be registered before createJob, getJobSnapshot or any delete
        // touches JobSnapshot.
        indexManager.registerIndex(JobSnapshot.class);
        // "Platform.Job Status" must stay identical to the type used in createAce, deleteAce and
        // the listJobs @PostFilter, or permission checks stop matching.
        aclConfigurationProvider.registerType("Platform.Job Status", 9, true);
        logger.info("Started");
    }

    public void stop() {
        logger.info("Stopped");
    }

    /**
     * Removes the history item of the given job, then its reports, resource bundles, snapshot and ACL entry.
     *
     * @param jobId id of the job to remove.
     * @throws JobTransactionException if there is an issue removing the job.
     */
    @ManagedOperation(description = "Remove the Job with the given Job ID")
    @ManagedOperationParameter(name = "id", description = "Job ID")
    @Override
    public void removeJob(String jobId) throws JobTransactionException {
        logger.trace("removeJob id={}", jobId);
        try {
            // History goes first and is not rolled back if deleteJob fails, so a failure here can
            // leave reports, bundles, snapshot and ACE without a history item.
            historyTransactionManager.removeHistoryItem(jobId);
            deleteJob(jobId);
        } catch (AccessDeniedException e) {
            throw e;
        } catch (Exception e) {
            throw new JobTransactionException(e);
        }
    }

    /**
     * Removes the given job snapshot without requiring a job to be loaded from the index.
     *
     * If the operation to delete is DeleteOperation.ALL, also cleans up the process flow connection.
     *
     * @param job the job to remove from the index.
     */
    @Override
    public void removeJobWithoutLock(JobStatus job, ArchiveConfiguration.DeleteOperation operation)
            throws JobTransactionException {
        logger.trace("removeJobWithoutLock id={}", job.getId());
        try {
            deleteJobWithoutLoad(job, operation);
            // Process flow cleanup runs only for ALL and only after the job data is gone; a job
            // with no parent id is skipped in cleanUpProcessFlowConnection.
            if (operation == ArchiveConfiguration.DeleteOperation.ALL) {
                cleanUpProcessFlowConnection(job.getParentId(), job.getId());
            }
        } catch (AccessDeniedException e) {
            throw e;
        } catch (Exception e) {
            throw new JobTransactionException(e);
        }
    }

    @Override
    @SystemMethod
    @Transactional
    public List<String> cleanupJobs(String clusterNodeId) throws JobTransactionException {
        try {
            // A null clusterNodeId throws NullPointerException here, which is not wrapped because
            // only HistoryTransactionException is caught.
            return historyTransactionManager.cleanupUncompletedHistoryItem(FlowType.JOB.getValue(),
                    clusterNodeId.toString());
        } catch (HistoryTransactionException e) {
            throw new JobTransactionException(e);
        }
    }

    /**
     * Returns the job snapshot of the given job.
     *
     * @return job snapshot of the given job.
     * @throws JobTransactionException if there is an issue getting the job snapshot.
     */
    @Override
    public DataflowVersionDefinition getJobSnapshot(String jobId) throws JobTransactionException {
        // The history item is checked first, so a snapshot whose job has no history is never
        // returned.
        JobStatus job = loadJob(jobId);
        if (job != null) {
            JobSnapshot snapshot = indexManager.find(JobSnapshot.class, jobId);
            return (snapshot != null) ? snapshot.getDataflow() : null;
        }
        return null;
    }

    /**
     * Returns the job obtained from the jobId.
     *
     * @return job for the given jobId
     * @throws JobTransactionException if there is an issue getting the job.
     */
    @Override
    public JobStatus getJob(String jobId) throws JobTransactionException {
        logger.trace("getJob jobId={}", jobId);
        return loadJob(jobId);
    }

    /**
     * Returns a list of jobs matching the given query.
     *
     * @param searchTerms query used to find list of jobs.
     * @param includeResourceBundles whether to include associated resource bundles
     * @return list of jobs matching the query.
     * @throws JobTransactionException if there is an issue getting the list of jobs.
     */
    @PostFilter("hasPermission(filterObject.name, 'Platform.Job Status', 'READ')")
    @Override
    public List<JobStatus> listJobs(Search searchTerms, boolean includeResourceBundles) throws JobTransactionException {
        // The @PostFilter drops jobs without READ on their name only after this method returns, so
        // bundles are still loaded for jobs that are filtered out.
        logger.trace("findJobs Query={}", searchTerms);
        try {
            List<ExecutionHistoryItem> list = historyTransactionManager.listHistoryItems(searchTerms);
            List<JobStatus> uniqueJobs = new ArrayList<>();
            // One JobStatus per history item, in the order the history manager returned them; no
            // merging happens here.
            list.forEach(h -> uniqueJobs.add(HistoryItemUtils.convertToJob(h)));

            if (includeResourceBundles) {
                for (JobStatus job : uniqueJobs) {
                    // Resource bundles are loaded job by job
                    Collection<ResourceBundle> bundles =
                            resourceBundleTransactionManager.listResourceBundles(job.getId());
                    job.addResourceBundles(bundles);
                }
            }

            return uniqueJobs;
        } catch (HistoryTransactionException | ResourceBundleTransactionException e) {
            throw new JobTransactionException(e);
        }
    }

    @Override
    public long getTotal(Search searchTerms) throws JobTransactionException {
        logger.trace("getTotal Query={}", searchTerms);
        try {
            return historyTransactionManager.getTotal(searchTerms);
        } catch (HistoryTransactionException e) {
            throw new JobTransactionException(e);
        }
    }

    @Override
    public Collection<String> listJobsWithBundleType(String... types) throws JobTransactionException {
        try {
            Collection<ResourceBundle> bundles = resourceBundleTransactionManager.listResourceBundlesWithType(types);
            // Collected into a set so a job with several matching bundles is listed once; bundle
            // order is not kept.
            return bundles.stream().map(ResourceBundle::getJobId).collect(Collectors.toSet());
        } catch (ResourceBundleTransactionException e) {
            throw new JobTransactionException(e);
        }
    }

    @Override
    public void updateJobProgress(String jobId, long recordsSucceeded, long recordsFailed, long recordsMalformed) throws JobTransactionException {
        logger.debug("updateJobProgress({}, {}, {}, {})", jobId, recordsSucceeded, recordsFailed, recordsMalformed);

        try {
            historyTransactionManager.handleHistoryEvent(
                    new ProgressHistoryEvent(jobId, recordsSucceeded, recordsFailed, recordsMalformed));
        } catch (HistoryTransactionException e) {
            throw new JobTransactionException(e);
        }
    }

    @Override
    public void updateStatistics(DataflowStatistics statistics) {
        // Statistics are only logged, never stored.
        logger.debug("{}", statistics);
    }

    /**
     * Updates the job status of the job associated with the given jobId, and returns the updated job.
     *
     * @param jobId id of the job update.
     * @param jobState state of the job
     * @param comments comments from running the job
     * @return updated job.
     * @throws JobTransactionException if there is an issue updating the job
     */
    @Override
    public JobStatus updateJobStatus(String jobId, JobProcessState jobState, List<String> comments) throws JobTransactionException {
        logger.debug("updateJobStatus({}, {}, {})", new Object[] {
                jobId,
                jobState,
                comments });
        ExecutionHistoryItem item;
        try {
            // The job state is mapped by name, so JobProcessState names must match FlowState
            // names.
            item = historyTransactionManager.handleHistoryEvent(
                    (new FinishHistoryEvent(jobId, FlowState.getValueOf(jobState.toString()), comments)));
        } catch (HistoryTransactionException e) {
            throw new JobTransactionException(e);
        }

        return HistoryItemUtils.convertToJob(item);
    }

    /**
     * Adds a comment to the given job,
     *
     * @param jobId id of the job to add comment to.
     * @param comment comment to add to the job.
     * @throws JobTransactionException if there is an issue adding a comment to the job.
     */
    @Override
    public void addComment(String jobId, String comment) throws JobTransactionException {
        logger.debug("addComment(): {} - {}", jobId, comment);
        try {
            historyTransactionManager.addComment(jobId, comment);
        } catch (HistoryTransactionException e) {
            throw new JobTransactionException(e);
        }
    }

    @Override
    public void addProcessFlow(String jobId, String processFlowId) throws JobTransactionException {
        try {
            historyTransactionManager.addParent(jobId, processFlowId);
        } catch (HistoryTransactionException e) {
            throw new JobTransactionException(e);
        }
    }

    /**
     * Register a JobReport to the given Job.
     *
     * @param jobId id of the job to add a JobReport
     * @param jobReport JobReport to add to the given job.
     * @throws JobTransactionException if there is an issue trying to register or add the JobReport.
     */
    @Override
    public void registerJobReport(String jobId, JobReport jobReport) throws JobTransactionException {
        try {
            ReportRegistration registration = jobReport.getReportRegistration();
            ReportConfiguration reportConfig = jobReport.getReportConfiguration();

            // The source is "Job" followed by the id, e.g. job id "17" gives "Job17".
            registration.setSource("Job" + jobId);
            Report report = null;
            // A failed report registration does not fail the call; its message becomes a job
            // comment and report stays null in the log below. If registerReport succeeds but
            // addHistoryItemReport fails, the report exists without being listed on the history
            // item.
            try {
                report = reportTransactionManager.registerReport(jobId, registration, reportConfig);
                ReportDescriptor reportDescriptor =
                        new ReportDescriptor(report.getId(), report.getName(), report.getOutputFormat());
                historyTransactionManager.addHistoryItemReport(jobId, reportDescriptor);
            } catch (Exception e) {
                logger.debug("Exception while registering the report", e);
                addComment(jobId, e.getMessage()); // Record the failure as a comment on the job
            }
            logger.debug("Adding Report\n  {}\nto job\n  {}", report, jobId);
        } catch (Throwable e) {
            throw new JobTransactionException(e);
        }
    }

    /**
     * Find resource bundle and retrieve URL from specified map.
     *
     * @param resourceBundleId id of resource bundle to read URL map from.
     * @param locationName name of URL in map.
     * @return URL in specified map.
     * @throws JobTransactionException if resource bundle or URL cannot be retrieved.
     */
    @Override
    public URL getResourceBundleLocation(String resourceBundleId, String locationName) throws JobTransactionException {
        try {
            ResourceBundle bundle = resourceBundleTransactionManager.getResourceBundle(resourceBundleId);
            // IllegalArgumentException is not in the catch list, so unknown ids and locations
            // propagate unwrapped; only MalformedURLException and bundle errors are wrapped.
            if (bundle == null) {
                throw new IllegalArgumentException("Unknown resource bundle id=" + resourceBundleId);
            }
            String urlString = bundle.getUrlMap().get(locationName);
            if (urlString == null) {
                throw new IllegalArgumentException(
                        "Unknown location [" + locationName + "] for resource bundle id=" + resourceBundleId);
            }
            return new URL(urlString);
        } catch (MalformedURLException | ResourceBundleTransactionException e) {
            throw new JobTransactionException(e);
        }
    }

    /**
     * Register resource bundles to the job with the given jobId.
     *
     * @param jobId id of the job to add the resource bundles
     * @param bundles set of resource bundles to add to the given job.
     * @throws JobTransactionException if there is an issue registering or adding the resource bundles.
     */
    @Override
    public void registerResourceBundles(String jobId, Set<ResourceBundle> bundles) throws JobTransactionException {
        try {
            resourceBundleTransactionManager.registerResourceBundles(jobId, bundles);
        } catch (ResourceBundleTransactionException e) {
            throw new JobTransactionException(e);
        }
    }

    /**
     * Create the job with the given job id, stores a snapshot of its dataflow,
     * and returns the number assigned to the job.
     *
     * @param jobId id to assign to the newly created job
     * @param agentRuntimeId id of the agent runtime associated with the job
     * @param dataflow dataflow definition associated with the job.
     * @return number associated the job.
     * @throws JobTransactionException if there is an issue creating job with given job id.
     */
    @Override
    public int createJob(String jobId, String agentRuntimeId, DataflowVersionDefinition dataflow)
            throws JobTransactionException {
        // Logging runs outside the try, so a null dataflow throws NullPointerException here
        // unwrapped.
        logger.debug("createJob(): {}, {}, {}", new Object[] {
                jobId,
                dataflow.getName(),
                agentRuntimeId });
        try {
            // The history item is created before the snapshot and ACE; if createJobStatus fails,
            // the history item remains and the error is wrapped.
            ExecutionHistoryItem historyItem = historyTransactionManager.handleHistoryEvent(
                    new CreateHistoryEvent(jobId, FlowType.JOB, dataflow.getName(), agentRuntimeId));
            JobStatus job = HistoryItemUtils.convertToJob(historyItem);
            createJobStatus(jobId, dataflow);
            logger.debug("createJob(): {}", job);
            return job.getNum();
        } catch (Throwable e) {
            throw new JobTransactionException(e);
        }
    }

    @Transactional
    void createJobStatus(String jobId, DataflowVersionDefinition dataflow) throws Exception {
        // The ACE is keyed by dataflow name, which is what the listJobs filter checks against.
        indexManager.persist(new JobSnapshot(jobId, dataflow), true);
        aclConfigurationProvider.createAce("Platform.Job Status", dataflow.getName());
    }

    private JobStatus loadJob(String jobId) throws JobTransactionException {
        try {
            // No null check; whatever convertToJob returns for a missing item is passed through.
            return HistoryItemUtils.convertToJob(historyTransactionManager.getHistoryItem(jobId));
        } catch (HistoryTransactionException e) {
            throw new JobTransactionException(e);
        }
    }

    private void cleanUpProcessFlowConnection(String processFlowId, String jobId) throws JobTransactionException {
        try {
            // The process flow id is the parent set through addProcessFlow; a job never added to a
            // process flow has nothing to clean up.
            if (processFlowId == null) {
                return;
            }

            processFlowTransactionManager.removeJobActivityStatus(processFlowId, jobId);
        } catch (Throwable e) {
            throw new JobTransactionException(e);
        }
    }

    @Transactional
    void deleteJob(String jobId) throws JobTransactionException {
        try {
            // Steps run in this order and the first failure stops the rest, leaving later items in
            // place.
            reportTransactionManager.removeReports(jobId);
            resourceBundleTransactionManager.removeResourceBundles(jobId);
            indexManager.remove(JobSnapshot.class, jobId, true);
            aclConfigurationProvider.deleteAce("Platform.Job Status", jobId);
        } catch (Throwable e) {
            throw new JobTransactionException(e);
        }
    }

    /**
     * Deletes a job by the job id stored in an existing job object.
     *
     * @param job job to delete.
     */
    @Transactional
    void deleteJobWithoutLoad(JobStatus job, ArchiveConfiguration.DeleteOperation operation)
            throws JobTransactionException {
        try {
            // If the operation is to delete all, delete history, reports and resource bundles
            if (operation == ArchiveConfiguration.DeleteOperation.ALL) {
                historyTransactionManager.removeHistoryItem(job.getId());

                // Reports are removed straight from the index by the ids held in the passed job,
                // so only reports listed on that object are deleted; a null report list fails here
                // and is wrapped.
                for (ReportDescriptor report : job.getReports()) {
                    indexManager.remove(Report.class, report.getId(), true);
                }

                resourceBundleTransactionManager.removeResourceBundles(job.getId());
            }
            // The snapshot is removed for every operation; history, reports, bundles and the ACE
            // only for ALL.
            indexManager.remove(JobSnapshot.class, job.getId(), true);

            if (operation == ArchiveConfiguration.DeleteOperation.ALL) {
                aclConfigurationProvider.deleteAce("Platform.Job Status", job.getId());
            }
        } catch (Throwable e) {
            throw new JobTransactionException(e);
        }
    }
}
