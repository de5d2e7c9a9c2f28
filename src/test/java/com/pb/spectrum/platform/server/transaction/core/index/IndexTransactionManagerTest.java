/*
 * Checks that the index transaction manager's backup captures the index as it stands at the moment
 * of the call. The test reads the execution history entry back out of the zip file that the backup
 * produces.
 */
package com.pb.spectrum.platform.server.transaction.core.index;

import static org.junit.jupiter.api.Assertions.*;

import com.pb.spectrum.platform.server.transaction.core.HostTestSupport;

import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

class IndexTransactionManagerTest extends HostTestSupport {

    /** backup() then getZipFile() gives a zip snapshot of the index's documents as they are. */
    @Test
    void backupGivesZipSnapshotOfIndex() throws Exception {
        createJob("job-1", "Lookup");
        host.indexTransactionManager.backup();
        // This job is created after backup(), so it must be absent from the zip; its absence shows
        // that the zip is a snapshot rather than a live view of the index.
        createJob("job-2", "Later");
        try (ZipFile zip = new ZipFile(host.indexTransactionManager.getZipFile())) {
            String history = new String(zip.getInputStream(zip.getEntry("platform_execution_history.json"))
                    .readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(history.contains("\"job-1\"") && history.contains("Lookup"), history);
            assertFalse(history.contains("job-2"), history);
        }
    }
}
