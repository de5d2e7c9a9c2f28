/*
 * Passes index backup and zip-file lookup straight to an injected snapshot manager and adds no
 * logic of its own. The setter must run before either call, since the field starts null.
 */
package com.pb.spectrum.platform.server.transaction.core.index.impl;

import com.pb.spectrum.platform.server.common.persistence.index.snapshot.SnapshotManager;
import com.pb.spectrum.platform.server.transaction.core.index.IndexTransactionManager;

import java.io.File;

public class IndexTransactionManagerImpl implements IndexTransactionManager {
    private SnapshotManager indexSnapshotManager;

    public void setIndexSnapshotManager(SnapshotManager indexSnapshotManager) {
        this.indexSnapshotManager = indexSnapshotManager;
    }

    @Override
    public void backup() throws Exception {
        indexSnapshotManager.backup();
    }

    @Override
    public File getZipFile() throws Exception {
        // Returns whatever file the snapshot manager reports; nothing here requires backup to run
        // first.
        return indexSnapshotManager.getZipFile();
    }
}
