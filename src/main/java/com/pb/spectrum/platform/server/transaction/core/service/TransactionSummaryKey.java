package com.pb.spectrum.platform.server.transaction.core.service;

import java.io.Serializable;
import java.util.Date;

/**
 * Identifies one ServiceTransactionSummary: service, account, ProcessedBy value and request day.
 */
public class TransactionSummaryKey implements Serializable {

    private String service;
    private String accountId;
    private String processedBy;
    private Date requestDate;

    /** For the index, which fills the fields itself. */
    private TransactionSummaryKey() {
    }

    public TransactionSummaryKey(String service, String accountId, String processedBy, Date requestDate) {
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

    /**
     * Holds all four parts, the date as epoch milliseconds, so equal keys give equal text (the
     * logger locks on it).
     */
    @Override
    public String toString() {
        return "TransactionSummaryKey[service=" + service + ", accountId=" + accountId + ", processedBy="
                + processedBy + ", requestDate=" + (requestDate == null ? null : requestDate.getTime()) + "]";
    }
}
