/*
 * Records the lifecycle of process flows by turning runtime flow and activity events into history
 * events for HistoryTransactionManager. Alongside the history, it keeps a ProcessFlowSnapshot of
 * each flow's definition in the index and an ACL entry under the "Platform.ProcessFlow Status"
 * type. Creating a flow writes a history record, a snapshot and an ACE; started, stopped,
 * completed and activity events then become history events; removal deletes the history item, an
 * ACE and the snapshot. Status queries read history items back and convert them to
 * ProcessFlowStatus through HistoryItemUtils. The three collaborators are set through setters and
 * used without null checks, so they must be injected before start or any other call.
 */
package com.pb.spectrum.platform.server.transaction.core.processflow.impl;

import com.pb.spectrum.api.persistence.index.IndexManager;
import com.pb.spectrum.api.persistence.index.search.Search;
import com.pb.spectrum.platform.server.config.api.acl.AclConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityCompletedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityStartedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowCompletedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowStartedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowStoppedEvent;
import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;
import com.pb.spectrum.platform.server.transaction.api.history.HistoryTransactionException;
import com.pb.spectrum.platform.server.transaction.api.history.event.CompleteActivityHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.event.CreateHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.event.FinishHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.event.HistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.event.StartActivityHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.event.StartHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.event.UpdateActivityHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.types.FlowState;
import com.pb.spectrum.platform.server.transaction.api.history.types.FlowType;
import com.pb.spectrum.platform.server.transaction.api.processflow.ActivityStatus;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowSnapshot;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowStatus;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionException;
import com.pb.spectrum.platform.server.transaction.core.history.HistoryTransactionManager;
import com.pb.spectrum.platform.server.transaction.core.processflow.ProcessFlowTransactionManager;
import com.pb.spectrum.platform.server.transaction.persist.common.history.HistoryItemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.transaction.annotation.Transactional;

public class ProcessFlowTransactionManagerImpl implements ProcessFlowTransactionManager {
	private static final Logger logger = LoggerFactory.getLogger(ProcessFlowTransactionManagerImpl.class);

	/**
	 * Activity type attached to job status updates by addJobActivityStatus, so history entries
	 * from jobs carry the type "Job".
	 */
	private static final String JOB_ACTIVITY_TYPE = "Job";

	/**
	 * Used to register the status ACL type at start and to create and delete entries for
	 * individual flows.
	 */
	private AclConfigurationProvider aclConfigurationProvider;

	/**
	 * Holds the ProcessFlowSnapshot documents; getSnapshot reads them back by process id.
	 */
	private IndexManager indexManager;

	/**
	 * Store that every status, count, comment and event call is delegated to.
	 */
	private HistoryTransactionManager historyTransactionManager;


	public void setAclConfigurationProvider(AclConfigurationProvider value) {
		aclConfigurationProvider = value;
	}

	public void setIndexManager(IndexManager value) {
		indexManager = value;
	}

	public void setHistoryTransactionManager(HistoryTransactionManager historyTransactionManager) {
		this.historyTransactionManager = historyTransactionManager;
	}

	/**
	 * Registers the snapshot index and the "Platform.ProcessFlow Status" ACL type with the
	 * injected collaborators, so both setters must have been called before this runs.
	 */
	public void start() {
		indexManager.registerIndex(ProcessFlowSnapshot.class);
		aclConfigurationProvider.registerType("Platform.ProcessFlow Status", 9, true);
		logger.info("Started");
	}

	public void stop() {
		logger.info("Stopped");
	}

	/**
	 * Any exception from createProcessFlowStatus is logged at debug level and wrapped, including a
	 * ProcessFlowTransactionException it already threw, which then ends up nested as the cause.
	 */
	public void createProcessFlow(String processId, String processFlowName, String agentRuntimeId, ProcessFlowVersionDefinition definition)
		throws ProcessFlowTransactionException {
		try {
			createProcessFlowStatus(processId, processFlowName, agentRuntimeId, definition);
		} catch (Exception e) {
			logger.debug("Error creating process flow", e);

			throw new ProcessFlowTransactionException(e);
		}
	}

	/**
	 * Order of writes: history record first, then the snapshot of the definition, then the ACE
	 * keyed by the flow name. If the history step fails, nothing else is written. Only
	 * HistoryTransactionException is wrapped here; other failures propagate to createProcessFlow.
	 */
	@Transactional
	void createProcessFlowStatus(String processId, String processFlowName, String agentRuntimeId, ProcessFlowVersionDefinition definition)
		throws ProcessFlowTransactionException {
		try {
			// The history record is tagged with FlowType.PROCESS_FLOW; cleanupProcessFlows passes
			// the same type's value when cleaning up.
			historyTransactionManager.handleHistoryEvent(new CreateHistoryEvent(processId, FlowType.PROCESS_FLOW, processFlowName, agentRuntimeId));
			ProcessFlowSnapshot snapshot = new ProcessFlowSnapshot(processId, definition);
			indexManager.persist(snapshot, true);
			aclConfigurationProvider.createAce("Platform.ProcessFlow Status", processFlowName);
		} catch (HistoryTransactionException e) {
			throw new ProcessFlowTransactionException(e);
		}
	}

	/**
	 * Spring Security drops each returned status whose processFlowId the caller cannot READ under
	 * the "Platform.ProcessFlow Status" type, so the result can hold fewer entries than the
	 * history query matched.
	 */
	@PostFilter("hasPermission(filterObject.processFlowId, 'Platform.ProcessFlow Status', 'READ')")
	public List<ProcessFlowStatus> listProcessFlowStatus(Search search) throws ProcessFlowTransactionException {
		try {
			List<ExecutionHistoryItem> list = historyTransactionManager.listHistoryItems(search);
			return list.stream().map(HistoryItemUtils::convertToProcessFlow).collect(Collectors.toList());
		} catch (HistoryTransactionException e) {
			throw new ProcessFlowTransactionException(e);
		}
	}

	/**
	 * The total is taken straight from the history store for the same search, with no permission
	 * filtering applied.
	 */
	@Override
	public long getProcessFlowStatusCount(Search search) throws ProcessFlowTransactionException {
		try {
			return historyTransactionManager.getTotal(search);
		} catch (HistoryTransactionException e) {
			throw new ProcessFlowTransactionException(e);
		}
	}

	/**
	 * Unlike getSnapshot, a missing flow is reported as an exception rather than a null return.
	 * Runtime exceptions are logged at debug level with the process id and rethrown unchanged.
	 */
	public ProcessFlowStatus getProcessFlowStatus(String processId) throws ProcessFlowTransactionException {
		try {
			ProcessFlowStatus result = loadProcessFlowStatus(processId);
			if (result == null)
				throw new ProcessFlowTransactionException("Process Flow status for ID=" + processId+ " does not exist");

			return result;
		}
		catch (RuntimeException e) {
			logger.debug("Error occurred retrieving status for process flow " + processId, e);
			throw e;
		}
	}

	/**
	 * Deletes the history item, the ACE for the process id and the snapshot, in that order.
	 * AccessDeniedException is rethrown unwrapped so a permission denial reaches callers as
	 * itself; any other exception is wrapped.
	 */
	@Transactional
	public void removeProcessFlowStatus(String processId) throws ProcessFlowTransactionException {
		try {
			historyTransactionManager.removeHistoryItem(processId);
			aclConfigurationProvider.deleteAce("Platform.ProcessFlow Status", processId);
			indexManager.remove(ProcessFlowSnapshot.class, processId, true);
		} catch (AccessDeniedException e) {
			throw e;
		} catch (Exception e) {
			throw new ProcessFlowTransactionException(e);
		}
	}

	/**
	 * Returns null when no snapshot is indexed for the id. Any lookup failure is wrapped in
	 * ProcessFlowTransactionException.
	 */
	public ProcessFlowVersionDefinition getSnapshot(String processId) throws ProcessFlowTransactionException {
		try {
			ProcessFlowSnapshot snapshot = indexManager.find(ProcessFlowSnapshot.class, processId);

			return (snapshot != null ? snapshot.getProcessFlow() : null);
		} catch (Exception e) {
			throw new ProcessFlowTransactionException(e);
		}
	}

	/**
	 * Delegates with the process-flow type's value so the history store limits the cleanup to
	 * process-flow items of the given agent runtime.
	 */
	@Transactional
	public void cleanupProcessFlows(String agentRuntimeId) throws ProcessFlowTransactionException {
		try {
			historyTransactionManager.cleanupUncompletedHistoryItem(FlowType.PROCESS_FLOW.getValue(), agentRuntimeId);
		} catch (HistoryTransactionException e) {
			throw new ProcessFlowTransactionException(e);
		}
	}

	public void activityStateChanged(ActivityEvent event) throws ProcessFlowTransactionException {
		handleActivityStateChanged(event);
	}

	/**
	 * Only started and completed events are handled. Any other ActivityEvent subtype, or a null
	 * event, fails the instanceof checks and ends in IllegalArgumentException, which is not
	 * wrapped.
	 */
	private void handleActivityStateChanged(ActivityEvent event) throws ProcessFlowTransactionException {
		if (event instanceof ActivityStartedEvent) {
			try {
				ActivityStartedEvent activityStartedEvent = (ActivityStartedEvent) event;
				// The started activity is passed as an ActivityStatus that carries the process id,
				// start timestamp, state name, activity id and label, and the parent id travels in
				// the history event.
				ActivityStatus activityStatus = new ActivityStatus();
				activityStatus.setProcessId(activityStartedEvent.getProcessId());
				activityStatus.setStarted(activityStartedEvent.getTimestamp());
				activityStatus.setState(activityStartedEvent.getState().toString());
				activityStatus.setActivityId(activityStartedEvent.getActivityId());
				activityStatus.setLabel(activityStartedEvent.getLabel());
				historyTransactionManager
					.handleHistoryEvent(new StartActivityHistoryEvent(activityStartedEvent.getProcessId(), activityStatus, activityStartedEvent.getParentID()));
			} catch (HistoryTransactionException e) {
				throw new ProcessFlowTransactionException(e);
			}
		} else if (event instanceof ActivityCompletedEvent) {
			try {
				ActivityCompletedEvent activityCompletedEvent = (ActivityCompletedEvent) event;
				// The event's state is mapped to FlowState by its toString name, and the return
				// code and message are stored with the completion time.
				historyTransactionManager.handleHistoryEvent(new CompleteActivityHistoryEvent(activityCompletedEvent.getProcessId(),
						activityCompletedEvent.getActivityId(), FlowState.getValueOf(activityCompletedEvent.getState().toString()),
						activityCompletedEvent.getTimestamp(), activityCompletedEvent.getReturnCode(), activityCompletedEvent.getMessage()));
			} catch (HistoryTransactionException e) {
				throw new ProcessFlowTransactionException(e);
			}
		} else {
			throw new IllegalArgumentException("Unknown activity event type: " + event);
		}
	}

	public void processFlowStateChanged(ProcessFlowEvent processFlowEvent) throws ProcessFlowTransactionException {
		handleProcessFlowStateChanged(processFlowEvent);
	}


	/**
	 * The history event is built first and sent in one place below, so an unknown event type or a
	 * null event throws IllegalArgumentException before the history store is touched.
	 */
	private void handleProcessFlowStateChanged(ProcessFlowEvent processFlowEvent) throws ProcessFlowTransactionException {
		HistoryEvent historyEvent;

		if (processFlowEvent instanceof ProcessFlowStartedEvent) {
			ProcessFlowStartedEvent event = (ProcessFlowStartedEvent) processFlowEvent;
			historyEvent = new StartHistoryEvent(event.getProcessId(), FlowState.getValueOf(event.getState().toString()),
					event.getTimestamp());
		} else if (processFlowEvent instanceof ProcessFlowStoppedEvent) {
			ProcessFlowStoppedEvent event = (ProcessFlowStoppedEvent) processFlowEvent;
			List<String> comments = new ArrayList<>();
			// The stop message is trimmed and becomes the only comment; for example "  Stopped by
			// user " is stored as "Stopped by user". A null message gives an empty comment list.
			String msg = (event.getMessage() != null ? event.getMessage().trim() : null);
			if (event.getMessage() != null)
				comments.add(msg);
			historyEvent = new FinishHistoryEvent(processFlowEvent.getProcessId(),
					FlowState.getValueOf(processFlowEvent.getState().toString()), comments, processFlowEvent.getTimestamp());
		} else if (processFlowEvent instanceof ProcessFlowCompletedEvent) {
			// A completed flow is recorded with an empty comment list and the state name from the
			// event.
			historyEvent = new FinishHistoryEvent(processFlowEvent.getProcessId(),
					FlowState.getValueOf(processFlowEvent.getState().toString()), new ArrayList<>(), processFlowEvent.getTimestamp());
		} else {
			throw new IllegalArgumentException("Unknown process flow event type: " + processFlowEvent);
		}
		try {
			historyTransactionManager.handleHistoryEvent(historyEvent);
		} catch (HistoryTransactionException e) {
			throw new ProcessFlowTransactionException(e);
		}
	}

	public void addComment(String processId, String comment) throws ProcessFlowTransactionException {
		try {
			historyTransactionManager.addComment(processId, comment);
		} catch (HistoryTransactionException e) {
			throw new ProcessFlowTransactionException(e);
		}
	}

	@Override
	public void addJobActivityStatus(String processId, String jobId, String jobStatus) throws ProcessFlowTransactionException {
		try {
			UpdateActivityHistoryEvent historyEvent = new UpdateActivityHistoryEvent(processId, jobId, JOB_ACTIVITY_TYPE, jobStatus);
			historyTransactionManager.handleHistoryEvent(historyEvent);
		} catch (HistoryTransactionException e) {
			throw new ProcessFlowTransactionException(e);
		}
	}

    @Override
    public void removeJobActivityStatus(String processId, String jobStatus) throws ProcessFlowTransactionException {
		try {
			UpdateActivityHistoryEvent historyEvent = new UpdateActivityHistoryEvent(processId, null, null, jobStatus);
			historyTransactionManager.handleHistoryEvent(historyEvent);
		} catch (HistoryTransactionException e) {
			throw new ProcessFlowTransactionException(e);
		}
	}

	/**
	 * getProcessFlowStatus treats a null result from the conversion as a missing flow.
	 */
	private ProcessFlowStatus loadProcessFlowStatus(String processId) throws ProcessFlowTransactionException {
		try {
			return HistoryItemUtils.convertToProcessFlow(historyTransactionManager.getHistoryItem(processId));
		} catch (HistoryTransactionException e) {
			throw new ProcessFlowTransactionException(e);
		}
	}
}
