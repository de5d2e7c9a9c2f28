package com.pb.spectrum.platform.server.transaction.core.history.importer;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Interface encapsulating constant values used in import operations
 */
public interface HistoryImporterConstants {

    /** Filename containing the version contained in the archive */
    public static final String VERSION_FILE = "version.txt";

    /** JSON field in the version file */
    public static final String VERSION_NUMBER_FIELD = "version";

    /** Filename containing execution history items contained in the archive */
    public static final String EXECUTION_HISTORY_FILE = "execution_history.zip";

    /** Filename containing reports contained in the archive */
    public static final String REPORTS_FILE = "reports.zip";

    /** Filename containing job snapshots contained in the archive */
    public static final String JOB_SNAPSHOT_FILE = "job_snapshots.zip";

    /** Filename containing resource bundles contained in the archive */
    public static final String RESOURCE_BUNDLE_FILE = "resource_bundles.zip";

    /** Filename containing processflow snapshots contained in the archive */
    public static final String PROCESSFLOW_SNAPSHOT_FILE = "processflow_snapshots.zip";

    /** Filename containing transactions contained in the archive */
    public static final String TRANSACTION_FILE = "transactions.zip";

    /**
     * Class used to filter entries from an archive file
     */
    class ArchiveFileFilter implements DirectoryStream.Filter<Path> {

        /** The filename to search for */
        private String filename;

        /**
         * Create an archive file filter for the specified filename
         * 
         * @param filename The filename to search for
         */
        public ArchiveFileFilter(String filename) {
            // Holds a bare file name such as VERSION_FILE, with no folder part, because accept
            // compares only the last path element.
            this.filename = filename;
        }

        @Override
        public boolean accept(Path entry) throws IOException {
            // An entry with this name in any folder of the archive matches. The comparison is
            // exact and case-sensitive, and directories never match even when named the same.
            return !Files.isDirectory(entry) && filename.equals(entry.getFileName().toString());
        }
    }

}
