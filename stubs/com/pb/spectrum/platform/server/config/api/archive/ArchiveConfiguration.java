// Stand-in for the platform's history archive settings.
package com.pb.spectrum.platform.server.config.api.archive;

/**
 * Settings of the history purge and archive run.
 */
public class ArchiveConfiguration {
    /**
     * What a purge deletes: the whole job (history, reports, resource bundles, snapshot, ACE) or
     * the snapshot only.
     */
    public enum DeleteOperation {
        ALL,
        SNAPSHOT_ONLY
    }

    private boolean purgeEnabled;
    private boolean archiveEnabled;
    /** Days of history kept. */
    private int archiveRetain;
    private String archiveDirectory;
    private DeleteOperation purgeOperation;
    private int maxHistoryRecordCount;

    public boolean isPurgeEnabled() {
        return purgeEnabled;
    }

    public void setPurgeEnabled(boolean purgeEnabled) {
        this.purgeEnabled = purgeEnabled;
    }

    public boolean isArchiveEnabled() {
        return archiveEnabled;
    }

    public void setArchiveEnabled(boolean archiveEnabled) {
        this.archiveEnabled = archiveEnabled;
    }

    public int getArchiveRetain() {
        return archiveRetain;
    }

    public void setArchiveRetain(int archiveRetain) {
        this.archiveRetain = archiveRetain;
    }

    public String getArchiveDirectory() {
        return archiveDirectory;
    }

    public void setArchiveDirectory(String archiveDirectory) {
        this.archiveDirectory = archiveDirectory;
    }

    public DeleteOperation getPurgeOperation() {
        return purgeOperation;
    }

    public void setPurgeOperation(DeleteOperation purgeOperation) {
        this.purgeOperation = purgeOperation;
    }

    public int getMaxHistoryRecordCount() {
        return maxHistoryRecordCount;
    }

    public void setMaxHistoryRecordCount(int maxHistoryRecordCount) {
        this.maxHistoryRecordCount = maxHistoryRecordCount;
    }
}
