/*
 * Reads a gzip-compressed stream of one JSON object per line, builds a ProcessFlowSnapshot from
 * each line's id and parsed dataflow XML, and hands each to a BatchPersister sized at 500,
 * returning the count it reports. The configuration provider must be set before an import reads
 * any line.
 */
package com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2;

import com.pb.spectrum.api.persistence.index.IndexManager;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowConfigurationException;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowConfigurationProvider;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowSnapshot;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessFlowSnapshotImporter {

    private static final String ID_FIELD = "id";

    private static final String DATAFLOW_CONTENTS = "contents";

    private static final int BATCH_SIZE = 500;

    private ProcessFlowConfigurationProvider processFlowConfigurationProvider;

    public void setProcessFlowConfigurationProvider(ProcessFlowConfigurationProvider processFlowConfigurationProvider) {
        this.processFlowConfigurationProvider = processFlowConfigurationProvider;
    }

    long importSnapshots(IndexManager indexManager, InputStream inputStream) throws IOException {

        // Closing the reader also closes the caller's stream, and input that is not gzip fails
        // here with an IOException.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new BufferedInputStream(inputStream))))) {
            return importSnapshots(indexManager, reader);
        } catch (ProcessFlowConfigurationException e) {
            // The resources are already closed when this runs, and the parser's checked exception
            // is kept as the cause.
            throw new IOException(e);
        }
    }

    private long importSnapshots(IndexManager indexManager, BufferedReader reader) throws ProcessFlowConfigurationException, JSONException, IOException {

        try (BatchPersister<ProcessFlowSnapshot> persister = new BatchPersister<>(indexManager, false, BATCH_SIZE)) {

            String line = null;

            while ((line = reader.readLine()) != null) {

                // A blank or malformed line, or a missing id or contents key, throws an unchecked
                // JSONException and ends the import.
                JSONObject jsonObject = new JSONObject(line);

                ProcessFlowSnapshot snapshot = new ProcessFlowSnapshot();

                snapshot.setId(jsonObject.getString(ID_FIELD));
                // The XML text is turned back into bytes in the platform default charset before it
                // is parsed.
                snapshot.setProcessFlow(processFlowConfigurationProvider.parseDataflowXML(jsonObject.getString(DATAFLOW_CONTENTS).getBytes()));

                persister.persist(snapshot);
            }

            return persister.getCount();
        }
    }
}
