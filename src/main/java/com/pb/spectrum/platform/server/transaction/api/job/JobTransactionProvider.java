package com.pb.spectrum.platform.server.transaction.api.job;

import com.pb.spectrum.api.persistence.index.search.Search;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.DataflowStatistics;
import com.pb.spectrum.platform.server.runtime.api.job.JobProcessState;
import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundle;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Job operations offered to other modules. A job's status lives in its history item; its dataflow
 * snapshot, reports and resource bundles are kept beside it.
 */
public interface JobTransactionProvider {

    /**
     * Creates the job's history item and dataflow snapshot and returns the job's number.
     */
    int createJob(String jobId, String agentRuntimeId, DataflowVersionDefinition dataflow)
            throws JobTransactionException;

    /**
     * Removes the job's history item, reports, resource bundles, snapshot and ACL entry.
     */
    void removeJob(String jobId) throws JobTransactionException;

    /**
     * Sets the unfinished jobs of the given agent runtime to failed and returns their ids.
     */
    List<String> cleanupJobs(String clusterNodeId) throws JobTransactionException;

    /**
     * Returns the dataflow the job ran, or null when the job or its snapshot is missing.
     */
    DataflowVersionDefinition getJobSnapshot(String jobId) throws JobTransactionException;

    JobStatus getJob(String jobId) throws JobTransactionException;

    List<JobStatus> listJobs(Search searchTerms, boolean includeResourceBundles) throws JobTransactionException;

    long getTotal(Search searchTerms) throws JobTransactionException;

    /**
     * Returns the ids of the jobs holding a resource bundle of any of the given types.
     */
    Collection<String> listJobsWithBundleType(String... types) throws JobTransactionException;

    void updateJobProgress(String jobId, long recordsSucceeded, long recordsFailed, long recordsMalformed)
            throws JobTransactionException;

    void updateStatistics(DataflowStatistics statistics);

    JobStatus updateJobStatus(String jobId, JobProcessState jobState, List<String> comments)
            throws JobTransactionException;

    void addComment(String jobId, String comment) throws JobTransactionException;

    /**
     * Records the process flow run that started the job as the job's parent.
     */
    void addProcessFlow(String jobId, String processFlowId) throws JobTransactionException;

    void registerJobReport(String jobId, JobReport jobReport) throws JobTransactionException;

    /**
     * Returns the URL stored under <i>locationName</i> in the given resource bundle.
     */
    URL getResourceBundleLocation(String resourceBundleId, String locationName) throws JobTransactionException;

    void registerResourceBundles(String jobId, Set<ResourceBundle> bundles) throws JobTransactionException;
}
