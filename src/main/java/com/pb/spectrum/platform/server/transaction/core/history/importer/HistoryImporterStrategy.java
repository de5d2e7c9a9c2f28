package com.pb.spectrum.platform.server.transaction.core.history.importer;

import java.io.File;
import java.io.IOException;

/**
 * Interface implemented by classes that import data from a particular version stored in a zip file
 */
public interface HistoryImporterStrategy {

    /**
     * Import history from the specified file
     * 
     * @param archiveFile The file containing history
     * @throws IOException Re-thrown on error
     */
    void importHistory(File archiveFile) throws IOException;

}
