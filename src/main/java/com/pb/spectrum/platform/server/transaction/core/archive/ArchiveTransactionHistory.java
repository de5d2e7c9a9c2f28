/*
 * Makes the archive manager usable as an Archivable: archive() forwards to the
 * ArchiveTransactionManager injected through the setter, which must be set before use, and the
 * remote-manager annotation marks the call as asynchronous.
 */
package com.pb.spectrum.platform.server.transaction.core.archive;

import com.pb.spectrum.api.remoting.RemoteManagerMethod;
import com.pb.spectrum.platform.server.common.archive.Archivable;

public class ArchiveTransactionHistory implements Archivable {

    private ArchiveTransactionManager archiveTransactionManager;

    public void setArchiveTransactionManager(ArchiveTransactionManager archiveTransactionManager) {
        this.archiveTransactionManager = archiveTransactionManager;
    }

    @Override
    @RemoteManagerMethod(async = true)
    public void archive() throws Exception {
        archiveTransactionManager.archive();
    }

}
