/*
 * Accumulator for one account and service: accountId and service are fixed at construction. The
 * three counts start at zero and change only through the increment methods, each of which adds its
 * argument.
 */
package com.pb.spectrum.platform.server.transaction.api.service;

/**
 * Service transaction counts of one account and service, summed over a span of days.
 */
public class ServiceHistory {

    private final String accountId;
    private final String service;
    private int successCount;
    private int failureCount;
    private int errorCount;

    public ServiceHistory(String accountId, String service) {
        this.accountId = accountId;
        this.service = service;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getService() {
        return service;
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

    /**
     * The count is added as given, so a negative count lowers the total. A sum past
     * Integer.MAX_VALUE wraps round, e.g. MAX_VALUE plus 1 gives MIN_VALUE.
     */
    public void incrementSuccessCount(int count) {
        successCount += count;
    }

    public void incrementFailureCount(int count) {
        failureCount += count;
    }

    public void incrementErrorCount(int count) {
        errorCount += count;
    }
}
