package com.pb.spectrum.platform.server.transaction.core.history;

import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;
import com.pb.spectrum.platform.server.transaction.api.history.HistoryTransactionException;
import com.pb.spectrum.platform.server.transaction.api.history.HistoryTransactionProvider;
import com.pb.spectrum.platform.server.transaction.api.history.event.HistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.report.ReportDescriptor;

import java.util.List;

/**
 * Adds item mutation and event handling to the provider contract. Implementations apply changes to
 * one history item at a time, keyed by its string item ID.
 */
public interface HistoryTransactionManager extends HistoryTransactionProvider {

    /**
     * The method adds a parent item ID for the specified history item ID.
     *
     * @param itemId the item id of the child item
     * @param parentId the item id of the parent item
     * @throws HistoryTransactionException if the history operation fails
     */
    public void addParent(String itemId, String parentId) throws HistoryTransactionException;

    /**
     * The method adds a comment to the history item, specified by <i>itemId</i>.
     *
     * @param itemId the itemId of the target history item
     * @param comment execution comment
     * @throws HistoryTransactionException if the history operation fails
     */
    public void addComment(String itemId, String comment) throws HistoryTransactionException;

    /**
     * Adds a report to the specified item.
     *
     * @param itemId the itemId of the history item
     * @param reportDescriptor the report
     * @throws HistoryTransactionException if the history operation fails
     */
    public void addHistoryItemReport(String itemId, ReportDescriptor reportDescriptor)
            throws HistoryTransactionException;

    /**
     * Removes history item.
     *
     * @param itemId the itemId of the history item
     * @throws HistoryTransactionException if the history operation fails
     */
    public void removeHistoryItem(String itemId) throws HistoryTransactionException;

    /**
     * Applies one history event to the item named by the event's item ID and returns the item as
     * it stands afterwards. Event kinds it does not know raise HistoryTransactionException.
     */
    public ExecutionHistoryItem handleHistoryEvent(HistoryEvent historyEvent) throws HistoryTransactionException;

    /**
     * Sets every unfinished history item of type <i>type</i> currently under the agent runtime specified
     * by <i>agentRuntimeId</i> to the failed state.
     *
     * @return a list of itemId of affected history entries
     * @throws HistoryTransactionException if the history operation fails
     */
    public List<String> cleanupUncompletedHistoryItem(String type, String agentRuntimeId) throws HistoryTransactionException;

}
