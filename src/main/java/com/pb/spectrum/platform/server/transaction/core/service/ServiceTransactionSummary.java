/*
 * Holds the stored counters for one service, account, processing component and day, keyed by a
 * nested TransactionSummaryKey. The declared index lists the four key fields that the logging
 * manager's lookups and clears match on. The counters grow through the increment methods as events
 * are recorded, and the convenience getters read through to the key.
 */
package com.pb.spectrum.platform.server.transaction.core.service;

import com.pb.spectrum.api.persistence.Index;
import com.pb.spectrum.api.persistence.Indexes;
import com.pb.spectrum.api.persistence.index.Document;
import com.pb.spectrum.api.persistence.index.Field;
import com.pb.spectrum.api.persistence.index.Id;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlType;

@Indexes({
        @Index(fields = {"key.accountId", "key.service", "key.processedBy", "key.requestDate"})
})
@XmlType(name = "ServiceTransactionSummary")
@Document(indexName = "platform_service_transaction_summary")
public class ServiceTransactionSummary implements Serializable {

    @Id
    private String id;
    // Stored as a nested object, so its fields are addressed with a key. prefix, as in the index
    // declaration above.
    @Field(type = "nested", fieldClass = TransactionSummaryKey.class)
    private TransactionSummaryKey key;
    @Field
    private int successCount;
    @Field
    private int failureCount;
    @Field
    private int errorCount;

    // Leaves key null, so getService, getAccountID, getProcessedBy and getRequestDate throw
    // NullPointerException until setKey is called.
    public ServiceTransactionSummary() {}

    public ServiceTransactionSummary(String id, TransactionSummaryKey key, int successCount, int failureCount,
                                     int errorCount) {
        this.id = id;
        this.key = key;
        this.successCount = successCount;
        this.failureCount = failureCount;
        this.errorCount = errorCount;
    }

    public TransactionSummaryKey getKey() {
        return key;
    }

    public void setKey(TransactionSummaryKey key) {
        this.key = key;
    }

    public String getService() {
        return key.getService();
    }

    public String getAccountID() {
        return key.getAccountId();
    }

    public String getProcessedBy() {
        return key.getProcessedBy();
    }

    public Date getRequestDate() {
        return key.getRequestDate();
    }

    // Adds to the running total; int addition wraps silently past Integer.MAX_VALUE.
    public void incrementSuccessCount(int count) {
        successCount += count;
    }

    public void incrementFailureCount(int count) {
        failureCount += count;
    }

    public void incrementErrorCount(int count) {
        errorCount += count;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailureCount() {
        return failureCount;
    }

    public void setFailureCount(int failureCount) {
        this.failureCount = failureCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }
}
