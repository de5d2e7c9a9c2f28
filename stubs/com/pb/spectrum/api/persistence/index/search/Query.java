// Stand-in for the platform's index search API: a query over stored documents.
package com.pb.spectrum.api.persistence.index.search;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A condition on an index document, built with {@link QueryBuilder}.
 */
public interface Query {

    /**
     * Tells whether the document (as stored by the index, one JSON object) meets this query.
     */
    boolean matches(JsonNode document);
}
