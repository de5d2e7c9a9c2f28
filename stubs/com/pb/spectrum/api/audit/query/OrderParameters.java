// Stand-in for the platform's audit query API: the order of listed audit entries.
package com.pb.spectrum.api.audit.query;

/**
 * Orders listed audit entries by time, oldest first when ascending.
 */
public class OrderParameters {
    private boolean ascending;

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }
}
