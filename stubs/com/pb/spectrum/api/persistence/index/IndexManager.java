// Stand-in for the platform's index API: the document index managers persist into.
package com.pb.spectrum.api.persistence.index;

import com.pb.spectrum.api.persistence.index.search.Search;

import java.util.List;

/**
 * Stores and searches documents: instances of {@link Document} classes, keyed by their
 * {@link Id} field. A class must be registered before it is used.
 */
public interface IndexManager {

    void registerIndex(Class<?> type);

    /**
     * Returns the document with this id, or null when there is none.
     */
    <T> T find(Class<T> type, String id);

    /**
     * Stores the document, replacing any with the same id; sync asks for it to be flushed.
     */
    void persist(Object document, boolean sync);

    void persistList(List<?> documents, boolean sync);

    void remove(Class<?> type, String id, boolean sync);

    /**
     * Returns the matching documents in stored order, at most the search's size when it has one.
     */
    <T> List<T> search(Class<T> type, Search search);

    /**
     * Counts all matching documents, whatever the search's size.
     */
    long count(Class<?> type, Search search);

    /**
     * Removes the documents {@link #search} returns for this search and returns how many.
     */
    int removeBulk(Class<?> type, Search search, boolean sync);
}
