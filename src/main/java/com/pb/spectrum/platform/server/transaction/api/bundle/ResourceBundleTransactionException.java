package com.pb.spectrum.platform.server.transaction.api.bundle;

/**
 * Raised when a resource bundle operation fails.
 */
public class ResourceBundleTransactionException extends Exception {

    public ResourceBundleTransactionException(Throwable cause) {
        super(cause);
    }
}
