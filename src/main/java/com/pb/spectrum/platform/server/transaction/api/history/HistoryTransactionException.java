/*
 * Checked exception for history operations, built from either a message or a cause.
 */
package com.pb.spectrum.platform.server.transaction.api.history;

/**
 * Raised when a history operation fails.
 */
public class HistoryTransactionException extends Exception {

    public HistoryTransactionException(String message) {
        super(message);
    }

    public HistoryTransactionException(Throwable cause) {
        super(cause);
    }
}
