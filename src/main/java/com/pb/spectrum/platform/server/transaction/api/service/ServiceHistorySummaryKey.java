package com.pb.spectrum.platform.server.transaction.api.service;

import java.util.Date;

/**
 * Names one daily summary: service, account, the component that processed the records and the
 * day of the requests.
 */
public class ServiceHistorySummaryKey {

    private final String service;
    private final String accountId;
    private final String processedBy;
    private final Date requestDate;

    public ServiceHistorySummaryKey(String service, String accountId, String processedBy, Date requestDate) {
        this.service = service;
        this.accountId = accountId;
        this.processedBy = processedBy;
        this.requestDate = requestDate;
    }

    public String getService() {
        return service;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getProcessedBy() {
        return processedBy;
    }

    public Date getRequestDate() {
        return requestDate;
    }
}
