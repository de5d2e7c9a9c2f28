// Stand-in for the platform's audit query API: the audit property a query looks at.
package com.pb.spectrum.api.audit.query;

/**
 * Names the audit log property a query counts or lists: "user", "module", "event",
 * "objectType" or "objectId".
 */
public class SearchParameters {
    private final String field;

    public SearchParameters(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
