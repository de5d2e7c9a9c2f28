package com.pb.spectrum.platform.server.transaction.api.report;

/**
 * Raised when a report operation fails.
 */
public class ReportTransactionException extends Exception {

    public ReportTransactionException(Throwable cause) {
        super(cause);
    }
}
