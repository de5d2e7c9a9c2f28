package com.pb.spectrum.platform.server.transaction.core.job;

import com.pb.spectrum.platform.server.config.api.archive.ArchiveConfiguration;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionException;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

/**
 * Extends the provider with a removal that works on an already loaded JobStatus, so the job is not
 * read back from history before deleting.
 */
public interface JobTransactionManager extends JobTransactionProvider {
    /**
     * Removes the job snapshot of the given job.
     *
     * @param job POJO of job with the associated jobId.
     * @param operation type of delete operation indicating what history, report, and resources bundles to delete
     */
    void removeJobWithoutLock(JobStatus job, ArchiveConfiguration.DeleteOperation operation)
            throws JobTransactionException;
}
