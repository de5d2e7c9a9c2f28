package com.pb.spectrum.platform.server.transaction.persist.common.history;

import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowStatus;

import java.util.ArrayList;

/**
 * Turns stored execution history items into the job and process flow views handed to callers.
 * The lists are copied, so changing a view does not change the item.
 */
public final class HistoryItemUtils {

    private HistoryItemUtils() {
    }

    /**
     * Job view of a history item; null for null. The item's sequence number becomes the job number
     * and its parent history item the job's parent.
     */
    public static JobStatus convertToJob(ExecutionHistoryItem item) {
        if (item == null) {
            return null;
        }
        JobStatus job = new JobStatus();
        job.setId(item.getId());
        job.setNum(item.getItemID());
        job.setName(item.getName());
        job.setUser(item.getUser());
        job.setStarted(item.getStarted());
        job.setFinished(item.getFinished());
        job.setStatus(item.getStatus());
        job.setRecordsProcessed(item.getRecordsProcessed());
        job.setRecordsSucceeded(item.getRecordsSucceeded());
        job.setRecordsFailed(item.getRecordsFailed());
        job.setRecordsMalformed(item.getRecordsMalformed());
        job.setComments(new ArrayList<>(item.getComments()));
        job.setReports(new ArrayList<>(item.getReports()));
        job.setParentId(item.getParentHistoryItemId());
        return job;
    }

    /**
     * Process flow view of a history item; null for null. The item's name (the flow's name) becomes
     * the processFlowId, its user the starter and its status the state.
     */
    public static ProcessFlowStatus convertToProcessFlow(ExecutionHistoryItem item) {
        if (item == null) {
            return null;
        }
        ProcessFlowStatus status = new ProcessFlowStatus();
        status.setProcessFlowId(item.getName());
        status.setProcessNum(item.getItemID());
        status.setStartedBy(item.getUser());
        status.setStarted(item.getStarted());
        status.setFinished(item.getFinished());
        status.setState(item.getStatus());
        status.setComments(new ArrayList<>(item.getComments()));
        status.setActivitiesStatus(new ArrayList<>(item.getActivitiesStatus()));
        return status;
    }
}
