package com.pb.spectrum.platform.server.transaction.api.processflow;

import com.pb.spectrum.api.persistence.index.search.Search;

/**
 * Process flow operations offered to other modules.
 */
public interface ProcessFlowTransactionProvider {

    /**
     * Counts every process flow history item matching the search, without permission filtering.
     */
    long getProcessFlowStatusCount(Search search) throws ProcessFlowTransactionException;

    /**
     * Marks the activity whose id is <i>jobId</i>, in process flow <i>processId</i>, as a job
     * activity run as the job whose id is <i>jobStatus</i>.
     */
    void addJobActivityStatus(String processId, String jobId, String jobStatus) throws ProcessFlowTransactionException;
}
