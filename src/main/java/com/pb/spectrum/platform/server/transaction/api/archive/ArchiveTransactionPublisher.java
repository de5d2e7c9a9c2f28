package com.pb.spectrum.platform.server.transaction.api.archive;

/**
 * Archives and purges old transaction history.
 */
public interface ArchiveTransactionPublisher {

    void archive() throws Exception;
}
