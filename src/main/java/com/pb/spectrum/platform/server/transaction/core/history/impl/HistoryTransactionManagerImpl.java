/*
 * Keeps execution history records (ExecutionHistoryItem) in the index store and applies lifecycle
 * events to them: creation, start, progress, finish and per-activity status changes. Each mutating
 * path wraps its find-modify-persist sequence in lockAndGet and putAndUnlock on the shared
 * historyItemMap, keyed by item id, so the item's entry stays locked for the whole update.
 * Single-item reads, listing and deletion check ACL permissions by item name and flow type before
 * returning or removing anything. start() registers the index and the itemID sequencer that item
 * creation draws from. Separately, cleanupUncompletedHistoryItem marks stale unfinished items
 * failed under a lock from lockFactory, and deployArchive imports a history archive file.
 */
package com.pb.spectrum.platform.server.transaction.core.history.impl;

import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.api.persistence.index.IndexManager;
import com.pb.spectrum.api.persistence.index.search.Query;
import com.pb.spectrum.api.persistence.index.search.QueryBuilder;
import com.pb.spectrum.api.persistence.index.search.Search;
import com.pb.spectrum.api.persistence.lock.LockFactory;
import com.pb.spectrum.api.remoting.download.RemoteFileDownloader;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.collections.distributed.DistributedMap;
import com.pb.spectrum.platform.server.common.persistence.sequencer.SequencerManager;
import com.pb.spectrum.platform.server.common.security.acl.SpectrumPermission;
import com.pb.spectrum.platform.server.config.api.acl.AclConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.acl.AclConfigurationProvider.Check;
import com.pb.spectrum.platform.server.config.api.history.HistoryConfigurationProvider;
import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;
import com.pb.spectrum.platform.server.transaction.api.history.HistoryArchiveDeployment;
import com.pb.spectrum.platform.server.transaction.api.history.HistoryTransactionException;
import com.pb.spectrum.platform.server.transaction.api.history.event.CompleteActivityHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.event.CreateHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.event.FinishHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.event.HistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.event.ProgressHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.event.StartActivityHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.event.StartHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.event.UpdateActivityHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.types.FlowState;
import com.pb.spectrum.platform.server.transaction.api.history.types.FlowType;
import com.pb.spectrum.platform.server.transaction.api.processflow.ActivityStatus;
import com.pb.spectrum.platform.server.transaction.api.report.ReportDescriptor;
import com.pb.spectrum.platform.server.transaction.core.history.HistoryTransactionManager;
import com.pb.spectrum.platform.server.transaction.core.history.importer.HistoryImporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.transaction.annotation.Transactional;

public class HistoryTransactionManagerImpl implements HistoryTransactionManager {

    private static final Logger logger = LoggerFactory.getLogger(HistoryTransactionManagerImpl.class);

    /**
     * Lock name shared by every cleanupUncompletedHistoryItem call, so two cleanups wait on one
     * another instead of updating the same items together.
     */
    private static final String HISTORY_TRANSACTION_MANAGER_CLEANUP_KEY = "historyTransactionManager.cleanupHistoryItems";
    private IndexManager indexManager;
    private SequencerManager sequencerManager;
    private LockFactory lockFactory;
    private AclConfigurationProvider aclConfigurationProvider;
    private RemoteFileDownloader fileDownloader;
    /**
     * Directory that receives archives deployArchive has to download because the deployment's file
     * path does not exist locally.
     */
    private File tempDir;
    private HistoryImporter historyImporter;
    private HistoryConfigurationProvider historyConfigurationProvider;
    /**
     * Per-item lock map whose keys and values are both the history item id; the map is used only
     * to lock an item's entry around each read-modify-persist, so its values carry no other data.
     */
    private DistributedMap<String, String> historyItemMap;

    public void setIndexManager(IndexManager indexManager) {
        this.indexManager = indexManager;
    }

    public void setSequencerManager(SequencerManager sequencerManager) {
        this.sequencerManager = sequencerManager;
    }

    public void setAclConfigurationProvider(AclConfigurationProvider provider) {
        aclConfigurationProvider = provider;
    }

    public void setLockFactory(LockFactory lockFactory) {
        this.lockFactory = lockFactory;
    }

    public void setHistoryConfigurationProvider(HistoryConfigurationProvider historyConfigurationProvider) {
        this.historyConfigurationProvider = historyConfigurationProvider;
    }

    public void setHistoryImporter(HistoryImporter historyImporter) {
        this.historyImporter = historyImporter;
    }

    public void setFileDownloader(RemoteFileDownloader fileDownloader) {
        this.fileDownloader = fileDownloader;
    }

    public void setTempDir(File tempDir) {
        this.tempDir = tempDir;
    }

    public void setHistoryItemMap(DistributedMap<String, String> historyItemMap) {
        this.historyItemMap = historyItemMap;
    }

    /**
     * Registers ExecutionHistoryItem with the index and creates the "itemID" sequencer that
     * createExecutionHistoryItem increments, so it has to run before any item is created.
     */
    @SystemMethod
    public void start() {

        indexManager.registerIndex(ExecutionHistoryItem.class);
        sequencerManager.registerSequencer(ExecutionHistoryItem.class, "itemID");

        logger.info("Started");

    }

    /**
     * Dispatches an event by its concrete type while holding the item's map lock. The item is
     * looked up before dispatch for every type; for a create event that result is replaced by the
     * newly built item. Other handlers receive whatever find returned, and only
     * updateActivityStatus checks it for null. An unrecognised event type throws, but the finally
     * still releases the lock. Returns the item as found or created, carrying the handler's
     * changes.
     */
    @Override
    public ExecutionHistoryItem handleHistoryEvent(HistoryEvent historyEvent) throws HistoryTransactionException {

        historyItemMap.lockAndGet(historyEvent.getItemId());
        ExecutionHistoryItem item = null;
        try {
            item = indexManager.find(ExecutionHistoryItem.class, historyEvent.getItemId());
            if (historyEvent instanceof CreateHistoryEvent) {
                item = createHistoryItem((CreateHistoryEvent) historyEvent);
                // Puts the new id into the map right after creation; the finally block writes the
                // same id again when unlocking.
                historyItemMap.put(historyEvent.getItemId(), historyEvent.getItemId());
            } else if (historyEvent instanceof StartHistoryEvent) {
                startHistoryItem((StartHistoryEvent) historyEvent, item);
            } else if (historyEvent instanceof FinishHistoryEvent) {
                finishHistoryItem((FinishHistoryEvent) historyEvent, item);
            } else if (historyEvent instanceof ProgressHistoryEvent) {
                updateHistoryItem((ProgressHistoryEvent) historyEvent, item);
            } else if (historyEvent instanceof StartActivityHistoryEvent) {
                addActivityStatus((StartActivityHistoryEvent) historyEvent, item);
            } else if (historyEvent instanceof CompleteActivityHistoryEvent) {
                completeActivityStatus((CompleteActivityHistoryEvent) historyEvent, item);
            } else if (historyEvent instanceof UpdateActivityHistoryEvent) {
                updateActivityStatus((UpdateActivityHistoryEvent) historyEvent, item);
            } else {
                throw new HistoryTransactionException("Undefined History Event");
            }
        } finally {
            // Runs on success and on failure, so an exception from a handler does not leave the
            // item's entry locked.
            historyItemMap.putAndUnlock(historyEvent.getItemId(), historyEvent.getItemId());
        }

        return item;
    }

    /**
     * Prefers a local copy at the deployment's file path and otherwise downloads from the
     * deployment URL into tempDir under the same file name. The URL is reported to the
     * configuration provider only after importHistory returns; any exception propagates before
     * that call, so a failed import is not recorded as completed.
     */
    public void deployArchive(HistoryArchiveDeployment deployment) throws Exception {
        File deploymentFile = new File(deployment.getFilePath());
        logger.info("Importing history archive " + deploymentFile.getName());
        long start = System.currentTimeMillis();

        if (!deploymentFile.exists()) {
            deploymentFile = fileDownloader.downloadFile(deployment.getUrl(), tempDir.getCanonicalPath(),
                    deploymentFile.getName());
        }

        historyImporter.importHistory(deploymentFile);
        historyConfigurationProvider.archiveImportCompleted(deployment.getUrl());
        long finished = System.currentTimeMillis();
        logger.info("Imported history archive in " + (finished - start) + "ms");
    }

    /**
     * Wraps any Throwable from item creation, including sequencer or persistence failures, in a
     * HistoryTransactionException, so handleHistoryEvent callers see one exception type.
     */
    private ExecutionHistoryItem createHistoryItem(CreateHistoryEvent historyEventCreate)
            throws HistoryTransactionException {
        try {
            return createExecutionHistoryItem(historyEventCreate.getItemId(), historyEventCreate.getItemName(),
                                              historyEventCreate.getType(), historyEventCreate.getAgentRuntimeId());
        } catch (Throwable e) {
            throw new HistoryTransactionException(e);
        }
    }

    /**
     * Writes the event's state and timestamp as the item's status and start time, overwriting the
     * start date set when the item was created.
     */
    private void startHistoryItem(StartHistoryEvent startHistoryEvent, ExecutionHistoryItem item) {
        item.setStatus(startHistoryEvent.getItemState().toString());
        item.setStarted(startHistoryEvent.getTimestamp());
        indexManager.persist(item, true);
    }

    /**
     * Stores the state and appends the event's comments. The finish time is set only when the
     * state is not one of READY, RUNNING, REPORTING or PAUSED, so a finish event carrying PAUSED
     * leaves the finish date as it was.
     */
    private void finishHistoryItem(FinishHistoryEvent finishedHistoryEvent, ExecutionHistoryItem item) {

        FlowState state = finishedHistoryEvent.getItemState();
        item.setStatus(state.toString());
        item.addComments(finishedHistoryEvent.getComments());
        if (!isRunning(state)) {
            item.setFinished(finishedHistoryEvent.getTimestamp());
        }
        indexManager.persist(item, true);
    }

    /**
     * Checks whether the state <i>state</i> is a <i>running</i> one
     *
     * @param state to check
     * @return <b>true</b> if the state is any of <i>ready, running, reporting or paused</i>, otherwise <b>false</b>
     */
    private boolean isRunning(FlowState state) {
        if (state == null) {
            throw new IllegalArgumentException("status cannot be null");
        }
        // These four states are the same ones cleanupUncompletedHistoryItem treats as unfinished.
        return (state == FlowState.READY || state == FlowState.RUNNING
                || state == FlowState.REPORTING || state == FlowState.PAUSED);
    }

    /**
     * Copies the four record counters from the progress event, replacing rather than adding to the
     * stored values. The event timestamp also goes into the finish date, so a running item's
     * finished field follows its latest progress report until a later event replaces it.
     */
    private void updateHistoryItem(ProgressHistoryEvent historyEvent, ExecutionHistoryItem item) {

        item.setRecordsSucceeded(historyEvent.getRecordsSucceeded());
        item.setRecordsFailed(historyEvent.getRecordsFailed());
        item.setRecordsMalformed(historyEvent.getRecordsMalformed());
        item.setRecordsProcessed(historyEvent.getRecordsProcessed());
        item.setFinished(historyEvent.getTimestamp());

        indexManager.persist(item, true);
    }

    /**
     * Appends one comment under the item's map lock; unlike getHistoryItem, no ACL check is made,
     * and the finally releases the lock even if find or persist fails.
     */
    @Override
    public void addComment(String itemId, String comment) {

        historyItemMap.lockAndGet(itemId);
        ExecutionHistoryItem item = null;
        try {
            item = indexManager.find(ExecutionHistoryItem.class, itemId);
            item.addComment(comment);
            indexManager.persist(item, true);

            logger.debug("addComment(): {} - {}", itemId, comment);
        } finally {
            historyItemMap.putAndUnlock(itemId, itemId);
        }

    }

    /**
     * Links the item to a parent history item by id under the item's map lock; removeHistoryItem
     * later reads this link to notify the parent when the child is deleted.
     */
    @Override
    public void addParent(String itemId, String parentId) {

        historyItemMap.lockAndGet(itemId);
        ExecutionHistoryItem item = null;
        try {
            item = indexManager.find(ExecutionHistoryItem.class, itemId);
            item.setParentHistoryItemId(parentId);
            indexManager.persist(item, true);

            logger.debug("addParent(): {} - {}", itemId, parentId);
        } finally {
            historyItemMap.putAndUnlock(itemId, itemId);
        }

    }

    /**
     * Returns null both for a missing item and for one the caller may not see. A process flow item
     * is visible with EXECUTE on "Platform.ProcessFlow" or READ on "Platform.ProcessFlow Status"
     * for its name; a job needs the matching "Platform.Job" pair. Items of any other type are
     * returned without a check. No map lock is taken, so this read is not ordered against
     * concurrent event handling.
     */
    @Override
    public ExecutionHistoryItem getHistoryItem(String itemId) {

        ExecutionHistoryItem item = indexManager.find(ExecutionHistoryItem.class, itemId);
        if (item == null) {
            return null;
        }

        logger.debug("getHistoryItem: {}", itemId);

        if (FlowType.getValueOf(item.getType()) == FlowType.PROCESS_FLOW &&
                !aclConfigurationProvider.hasAnyPermission(Arrays.asList(
                        new Check(item.getName(), "Platform.ProcessFlow", SpectrumPermission.EXECUTE.getMask()),
                        new Check(item.getName(), "Platform.ProcessFlow Status", SpectrumPermission.READ.getMask())))) {
            return null;
        }

        if (FlowType.getValueOf(item.getType()) == FlowType.JOB &&
                !aclConfigurationProvider.hasAnyPermission(Arrays.asList(
                        new Check(item.getName(), "Platform.Job", SpectrumPermission.EXECUTE.getMask()),
                        new Check(item.getName(), "Platform.Job Status", SpectrumPermission.READ.getMask())))) {
            return null;
        }

        return item;
    }

    /**
     * Attaches a report descriptor to the item under its map lock, with no ACL check.
     */
    @Override
    public void addHistoryItemReport(String itemId, ReportDescriptor reportDescriptor) {

        historyItemMap.lockAndGet(itemId);
        ExecutionHistoryItem item = null;
        try {
            item = indexManager.find(ExecutionHistoryItem.class, itemId);

            item.addReport(reportDescriptor);
            indexManager.persist(item, true);
        } finally {
            historyItemMap.putAndUnlock(itemId, itemId);
        }
    }

    /**
     * Counts matching items straight from the index, without the per-name ACL filtering that
     * listHistoryItems applies, so the total can exceed the number of items a caller gets back.
     */
    @Override
    public long getTotal(Search search) throws HistoryTransactionException {
        return indexManager.count(ExecutionHistoryItem.class, search);
    }

    /**
     * Deletes an item if it exists and the caller holds DELETE on the status ACL entry for its
     * flow type; items of other types need no permission. A missing id returns quietly. The check
     * runs inside the lock, and an AccessDeniedException still releases it through the finally.
     */
    @Override
    public void removeHistoryItem(String itemId) throws HistoryTransactionException {

        ExecutionHistoryItem item;
        historyItemMap.lockAndGet(itemId);
        try {
            item = indexManager.find(ExecutionHistoryItem.class, itemId);

            if (item == null) {
                //don't remove non existed item
                return;
            }

            if ((FlowType.getValueOf(item.getType()) == FlowType.PROCESS_FLOW &&
                    !aclConfigurationProvider.hasPermission(item.getName(), "Platform.ProcessFlow Status", SpectrumPermission.DELETE.getMask()))
                    || ((FlowType.getValueOf(item.getType()) == FlowType.JOB
                    && !aclConfigurationProvider.hasPermission(item.getName(), "Platform.Job Status", SpectrumPermission.DELETE.getMask())))) {
                throw new AccessDeniedException("No rights to delete history item " + item.getName());
            }

            indexManager.remove(ExecutionHistoryItem.class, item.getId(), true);
        } finally {
            historyItemMap.putAndUnlock(itemId, itemId);
        }
        // Runs only after the child's lock is released, so this method holds at most one item's
        // lock at a time while handleHistoryEvent locks the parent. The event targets the parent
        // item and passes this item's id along with two nulls, so updateActivityStatus can find
        // the parent's activity entry that refers to the removed child.
        if (item.getParentHistoryItemId() != null) {
            UpdateActivityHistoryEvent historyEvent = new UpdateActivityHistoryEvent(item.getParentHistoryItemId(),
                    null, null, itemId);
            handleHistoryEvent(historyEvent);
        }
    }

    /**
     * Marks as FAILED each item of the given type and agent runtime whose status is one of the
     * four unfinished states, and returns their ids. Any exception, including one from the search,
     * is wrapped in HistoryTransactionException. Items are persisted with false as the second
     * argument, unlike the true used by every other persist in this class, and they are changed
     * without taking their historyItemMap locks.
     */
    @Override
    @Transactional
    public List<String> cleanupUncompletedHistoryItem(String type, String agentRuntimeId)
            throws HistoryTransactionException {
        Lock lock = lockFactory.createLock(HISTORY_TRANSACTION_MANAGER_CLEANUP_KEY);
        lock.lock();
        try {

            // All three clauses must match: exact type, exact agent runtime id, and a status equal
            // to any of RUNNING, READY, REPORTING or PAUSED. For example, a query for type JOB and
            // runtime r1 matches a RUNNING job on r1, but not a FAILED job on r1 or a RUNNING job
            // on r2.
            Query query = QueryBuilder.builder().bool()
                    .must(QueryBuilder.builder().term("type", type).build(),
                            QueryBuilder.builder().term("agentRuntimeId", agentRuntimeId).build(),
                            QueryBuilder.builder().terms("status", FlowState.RUNNING.getValue(), FlowState.READY.getValue(),
                                    FlowState.REPORTING.getValue(), FlowState.PAUSED.getValue()).build()
                    ).build();
            List<ExecutionHistoryItem> items = indexManager.search(ExecutionHistoryItem.class, new Search(query));

            List<String> itemIds = new ArrayList<>();
            if (items.size() > 0) {
                List<String> comments = new ArrayList<>();
                for (ExecutionHistoryItem item : items) {
                    item.setStatus(FlowState.FAILED.getValue());
                    item.addComments(comments);
                    indexManager.persist(item, false);
                    itemIds.add(item.getId());
                }
            }
            if (items.size() > 0) {
                logger.warn("Found " + items.size() + " unfinished " + type + "(s) - status updated to "
                        + FlowState.FAILED.getValue() + ".");
            }

            return itemIds;
        } catch (Exception e) {
            throw new HistoryTransactionException(e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs the search first, then collects one EXECUTE check and one READ status check per item
     * into a LinkedHashSet, so checks that compare equal, such as those for items sharing a name,
     * are sent once. Any item whose type is not JOB is checked against the ProcessFlow entries.
     * Items are kept, in search order, only if their name is among the names the provider permits,
     * so fewer items than the search returned may come back.
     */
    @Override
    public List<ExecutionHistoryItem> listHistoryItems(Search search) throws HistoryTransactionException {

        logger.trace("listHistoryItems Query={}", search);

        try {
            List<ExecutionHistoryItem> historyItems = indexManager.search(ExecutionHistoryItem.class, search);
            Set<Check> checks = new LinkedHashSet<>();
            historyItems.forEach(item -> {
                boolean isJob = FlowType.JOB.getValue().equals(item.getType());
                String aclType = isJob ? "Platform.Job" : "Platform.ProcessFlow";
                String aclStatusType = isJob ? "Platform.Job Status" : "Platform.ProcessFlow Status";
                checks.add(new Check(item.getName(), aclType, SpectrumPermission.EXECUTE.getMask()));
                checks.add(new Check(item.getName(), aclStatusType, SpectrumPermission.READ.getMask()));
            });
            Set<String> permittedEntities = aclConfigurationProvider.getPermittedEntities(checks);
            return historyItems.stream()
                    .filter(item -> permittedEntities.contains(item.getName()))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw new HistoryTransactionException(e);
        }
    }

    /**
     * Creates new ExecutionHistoryItem from request
     *
     * @param itemId - history item id
     * @param itemName - history item name
     * @param type - execution type
     * @param agentRuntimeId - agent runtime id
     *
     * @return new execution history item
     */
    private ExecutionHistoryItem createExecutionHistoryItem(String itemId, String itemName, FlowType type,
            String agentRuntimeId) {

        // The id passed to the constructor is the one handleHistoryEvent later looks the item up
        // by, while itemID is a separate sequential number from the sequencer registered in
        // start(). Counters start at zero, the status at READY and the start date at creation
        // time, which a later start event overwrites. The user comes from the current security
        // context, and the item is persisted before it is returned.
        ExecutionHistoryItem item = new ExecutionHistoryItem(itemId);
        item.setItemID(sequencerManager.incrementAndGet(ExecutionHistoryItem.class, "itemID"));

        item.setRecordsSucceeded(0L);
        item.setRecordsFailed(0L);
        item.setRecordsMalformed(0L);
        item.setRecordsProcessed(0L);
        item.setStatus(FlowState.READY.toString());
        item.setStarted(new Date(System.currentTimeMillis()));
        item.setUser(SecurityHelper.getInstance().getLoggedInUsername());

        item.setType(type.toString());
        item.setAgentRuntimeId(agentRuntimeId);
        item.setName(itemName);
        indexManager.persist(item, true);

        logger.debug("createExecutionHistoryItem(): {}", itemName);

        return item;

    }

    /**
     * Appends the event's activity status to the item's list without checking for an existing
     * entry with the same activity id; completeActivityStatus later updates only the first match.
     */
    private void addActivityStatus(StartActivityHistoryEvent event, ExecutionHistoryItem item) {

        item.addActivityStatus(event.getActivityStatus());
        indexManager.persist(item, true);
    }

    /**
     * Finds the first activity whose id equals the event's and records the finish time, state
     * value, return code and comment on it. With no match, the item is still persisted unchanged.
     */
    private void completeActivityStatus(CompleteActivityHistoryEvent event, ExecutionHistoryItem item) {

        Optional<ActivityStatus> activityStatus = item.getActivitiesStatus().stream()
                .filter(a -> a.getActivityId().equals(event.getActivityId()))
                .findFirst();
        if (activityStatus.isPresent()) {
            activityStatus.get().setFinished(event.getTimestamp());
            activityStatus.get().setState(event.getItemState().getValue());
            activityStatus.get().setReturnCode(event.getReturnCode());
            activityStatus.get().setComment(event.getComment());
        }
        indexManager.persist(item, true);
    }

    private void updateActivityStatus(UpdateActivityHistoryEvent event, ExecutionHistoryItem item) {

        // The only handler that tolerates a null item, which covers removeHistoryItem naming a
        // parent that is no longer in the index; nothing is persisted then.
        if (item == null) {
            return;
        }
        Optional<ActivityStatus> activityStatus;

        // With an activity id, the match is by activity id. Without one, it falls back to
        // comparing each activity status id with the event's child id, skipping entries whose
        // status id is unset. The matched entry then takes the event's activity type and child id.
        // For example, an event with a null activity id and child id c7 updates the entry whose
        // status id is already c7, so the id stays the same and only its type is replaced.
        if (event.getActivityId() != null) {
            activityStatus = item.getActivitiesStatus().stream()
                    .filter(a -> a.getActivityId().equals(event.getActivityId()))
                    .findFirst();
        } else {
            activityStatus = item.getActivitiesStatus().stream()
                    .filter(a -> a.getActivityStatusId() != null)
                    .filter(a -> a.getActivityStatusId().equals(event.getChildId()))
                    .findFirst();
        }
        if (activityStatus.isPresent()) {
            activityStatus.get().setActivityType(event.getActivityType());
            activityStatus.get().setActivityStatusId(event.getChildId());
        }
        indexManager.persist(item, true);
    }
}
