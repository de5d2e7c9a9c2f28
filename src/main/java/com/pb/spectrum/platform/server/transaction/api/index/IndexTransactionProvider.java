package com.pb.spectrum.platform.server.transaction.api.index;

import java.io.File;

/**
 * Backs up the transaction index and hands out the backup.
 */
public interface IndexTransactionProvider {

    void backup() throws Exception;

    /**
     * Returns the zip file the last backup wrote.
     */
    File getZipFile() throws Exception;
}
