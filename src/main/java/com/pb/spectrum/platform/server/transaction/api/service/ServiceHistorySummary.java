/*
 * Immutable value that pairs a day's key with its three counts, all set at construction. It has no
 * setters and does no arithmetic on the counts.
 */
package com.pb.spectrum.platform.server.transaction.api.service;

/**
 * Service transaction counts of one day, as named by its key.
 */
public class ServiceHistorySummary {

    /**
     * The key is kept as given. This class defines no equals or hashCode, so two summaries with
     * equal fields are still distinct objects.
     */
    private final ServiceHistorySummaryKey key;
    private final int successCount;
    private final int failureCount;
    private final int errorCount;

    public ServiceHistorySummary(ServiceHistorySummaryKey key, int successCount, int failureCount, int errorCount) {
        this.key = key;
        this.successCount = successCount;
        this.failureCount = failureCount;
        this.errorCount = errorCount;
    }

    public ServiceHistorySummaryKey getKey() {
        return key;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getFailureCount() {
        return failureCount;
    }

    public int getErrorCount() {
        return errorCount;
    }
}
