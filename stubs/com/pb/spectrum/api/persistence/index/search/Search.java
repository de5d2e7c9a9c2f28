// Stand-in for the platform's index search API: a query plus a result size.
package com.pb.spectrum.api.persistence.index.search;

/**
 * A search over one index: the query documents must meet, and optionally the most to return.
 */
public class Search {
    private Query query;
    private Integer size;

    public Search(Query query) {
        this.query = query;
    }

    public Query getQuery() {
        return query;
    }

    /**
     * Returns the most documents the search returns, or null when no limit was set.
     */
    public Integer getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public String toString() {
        return "Search{query=" + query + (size == null ? "" : ", size=" + size) + "}";
    }
}
