// Stand-in for the platform's index search API: builds a Search.
package com.pb.spectrum.api.persistence.index.search;

/**
 * Builds a {@link Search}: {@code SearchBuilder.builder().query(q).build()}.
 */
public class SearchBuilder {
    private Query query;

    public static SearchBuilder builder() {
        return new SearchBuilder();
    }

    public SearchBuilder query(Query query) {
        this.query = query;
        return this;
    }

    public Search build() {
        return new Search(query);
    }
}
