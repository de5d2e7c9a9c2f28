/*
 * Reads a gzip-compressed stream with one JSON object per line. Each line becomes a
 * ResourceBundleItem holding its id, job, name, source, type and a filename map, and each item
 * goes to a BatchPersister sized at 500. The persister's count is returned once the input ends.
 */
package com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2;

import com.pb.spectrum.api.persistence.index.IndexManager;
import com.pb.spectrum.platform.server.transaction.core.bundle.impl.ResourceBundleItem;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class ResourceBundleImporter {

    private static final String ID_FIELD = "id";
    private static final String JOB_ID_FIELD = "jobId";
    private static final String NAME_FIELD = "name";
    private static final String SOURCE_FIELD = "source";
    private static final String TYPE_FIELD = "type";
    private static final String FILENAME_MAP_FIELD = "filenameMap";

    private static final int BATCH_SIZE = 500;

    long importResourceBundles(IndexManager indexManager, InputStream inputStream) throws IOException {
        // Closing the reader also closes the caller's stream, and non-gzip input fails here with
        // an IOException.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new BufferedInputStream(inputStream))))) {
            return importResourceBundles(indexManager, reader);
        }
    }

    private long importResourceBundles(IndexManager indexManager, BufferedReader reader) throws IOException {
        try (BatchPersister<ResourceBundleItem> persister = new BatchPersister<>(indexManager, false, BATCH_SIZE)) {

            String line = null;

            while ((line = reader.readLine()) != null) {

                // A malformed line or a missing string key throws an unchecked JSONException and
                // ends the import.
                JSONObject jsonObject = new JSONObject(line);

                ResourceBundleItem rb = new ResourceBundleItem();
                rb.setId(jsonObject.getString(ID_FIELD));
                rb.setJobId(jsonObject.getString(JOB_ID_FIELD));
                rb.setName(jsonObject.getString(NAME_FIELD));
                rb.setSource(jsonObject.getString(SOURCE_FIELD));
                rb.setType(jsonObject.getString(TYPE_FIELD));

                // The field must hold a JSON object. Any other value throws ClassCastException,
                // and a missing key throws JSONException.
                JSONObject filenameMapJson = (JSONObject) jsonObject.get(FILENAME_MAP_FIELD);
                // Each item gets a fresh map, so an empty filenameMap object yields an empty map
                // rather than null.
                Map<String, String> filenameMap = new HashMap<>();
                // getNames returns null for an empty object
                String[] names = JSONObject.getNames(filenameMapJson);
                if (names != null) {
                    for (String name : names) {
                        // Each name maps to its string value, so {"a":"b.txt"} gives one entry
                        // from a to b.txt.
                        filenameMap.put(name, filenameMapJson.getString(name));
                    }
                }
                rb.setFileMap(filenameMap);

                persister.persist(rb);
            }

            return persister.getCount();
        }
    }
}
