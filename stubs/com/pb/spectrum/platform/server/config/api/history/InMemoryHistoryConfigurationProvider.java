// Stand-in for the platform's history settings service: records imported archives in memory.
package com.pb.spectrum.platform.server.config.api.history;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Remembers each completed archive URL, in the order reported.
 */
public class InMemoryHistoryConfigurationProvider implements HistoryConfigurationProvider {
    private final List<String> importedArchives = new CopyOnWriteArrayList<>();

    @Override
    public void archiveImportCompleted(String url) {
        importedArchives.add(url);
    }

    /**
     * Returns a copy of the URLs reported so far.
     */
    public List<String> getImportedArchives() {
        return new ArrayList<>(importedArchives);
    }
}
