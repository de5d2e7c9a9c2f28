package com.pb.spectrum.platform.server.transaction.api.processflow;

/**
 * Raised when a process flow operation fails.
 */
public class ProcessFlowTransactionException extends Exception {

    public ProcessFlowTransactionException(String message) {
        super(message);
    }

    public ProcessFlowTransactionException(Throwable cause) {
        super(cause);
    }
}
