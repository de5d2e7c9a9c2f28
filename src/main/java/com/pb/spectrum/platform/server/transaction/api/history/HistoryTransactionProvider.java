package com.pb.spectrum.platform.server.transaction.api.history;

import com.pb.spectrum.api.persistence.index.search.Search;

import java.util.List;

/**
 * Read access to execution history items.
 */
public interface HistoryTransactionProvider {

    /**
     * Returns the item with the given item id, or null when it is missing or the caller may not
     * see it.
     */
    ExecutionHistoryItem getHistoryItem(String itemId) throws HistoryTransactionException;

    /**
     * Returns the items matching the search that the caller may see, in search order.
     */
    List<ExecutionHistoryItem> listHistoryItems(Search search) throws HistoryTransactionException;

    /**
     * Counts every item matching the search.
     */
    long getTotal(Search search) throws HistoryTransactionException;
}
