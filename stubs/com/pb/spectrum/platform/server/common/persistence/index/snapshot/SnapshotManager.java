// Stand-in for the platform's index snapshot service interface.
package com.pb.spectrum.platform.server.common.persistence.index.snapshot;

import java.io.File;

/**
 * Takes zip snapshots of the index.
 */
public interface SnapshotManager {
    /**
     * Writes a new snapshot of every index.
     */
    void backup() throws Exception;

    /**
     * Returns the zip file holding the last snapshot.
     */
    File getZipFile() throws Exception;
}
