package com.pb.spectrum.platform.server.transaction.core.history.importer;

import com.pb.spectrum.common.zip.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/**
 * Class used to import history items
 */
public class HistoryImporter implements HistoryImporterConstants {

    /** Strategies for importing version data */
    private Map<String, HistoryImporterStrategy> importStrategies;

    /**
     * Set the import strategies
     * 
     * @param importStrategies The import strategies
     */
    public void setImportStrategies(Map<String, HistoryImporterStrategy> importStrategies) {
        this.importStrategies = importStrategies;
    }

    /**
     * Import history items from the specified file
     * 
     * @param archiveFile The file containing history items
     * @throws IOException
     */
    public void importHistory(File archiveFile) throws IOException {
        // The version entry is read first, so the strategy is chosen before any data entry is
        // opened.
        String versionContents = ZipUtils.read(archiveFile, new ArchiveFileFilter(VERSION_FILE));
        JSONObject jsonObject = new JSONObject(versionContents);
        // Throws JSONException when the version file has no such field.
        String version = jsonObject.getString(VERSION_NUMBER_FIELD);
        // The key must match the file's text exactly, with no trimming or normalising; an unset
        // map fails here with a NullPointerException.
        HistoryImporterStrategy matchingStrategy = importStrategies.get(version);
        if (matchingStrategy == null) {
            // Rejected before any import starts, so an unknown version writes nothing to the
            // index.
            throw new IllegalArgumentException("No importer found for version: " + version);
        }
        matchingStrategy.importHistory(archiveFile);
    }

}
