// Stand-in for the platform's history settings service interface.
package com.pb.spectrum.platform.server.config.api.history;

/**
 * Keeps track of the history archives deployed to the server.
 */
public interface HistoryConfigurationProvider {
    /**
     * Records that the archive at the given URL has been imported.
     */
    void archiveImportCompleted(String url);
}
