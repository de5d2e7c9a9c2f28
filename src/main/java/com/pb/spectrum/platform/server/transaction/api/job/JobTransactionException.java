package com.pb.spectrum.platform.server.transaction.api.job;

/**
 * Raised when a job operation fails.
 */
public class JobTransactionException extends Exception {

    public JobTransactionException(Throwable cause) {
        super(cause);
    }
}
