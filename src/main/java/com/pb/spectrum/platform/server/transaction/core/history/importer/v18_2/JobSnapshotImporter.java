package com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2;

import com.pb.spectrum.api.persistence.index.IndexManager;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationProvider;
import com.pb.spectrum.platform.server.transaction.core.job.impl.JobSnapshot;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used to import job snapshots
 */
public class JobSnapshotImporter {

    /** JSON fields for job snapshots */
    private static final String ID_FIELD = "id";
    private static final String DATAFLOW_CONTENTS = "contents";

    /** The batch size used when persisting items */
    private static final int BATCH_SIZE = 100;

    /** The DataflowConfigurationProvider used to de-serialize dataflows */
    private DataflowConfigurationProvider dataflowConfigurationProvider;

    /**
     * Set the DataflowConfigurationProvider used by this class
     * 
     * @param dataflowConfigurationProvider the {@code DataflowConfigurationProvider} to use for de-serializing JobSnapshots
     */
    public void setDataflowConfigurationProvider(DataflowConfigurationProvider dataflowConfigurationProvider) {
        // Must be set before importSnapshots, since every line is parsed through it.
        this.dataflowConfigurationProvider = dataflowConfigurationProvider;
    }

    /**
     * Import job snapshot
     * 
     * @param indexManager The IndexManager used to persist records
     * @param inputStream The input stream containing job snapshots
     * @return The number of snapshots imported
     * @throws IOException Re-thrown on error
     */
    long importSnapshots(IndexManager indexManager, InputStream inputStream) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new GZIPInputStream(new BufferedInputStream(inputStream))))) {
            // The input has the same layout as the history file: gzip-compressed, one JSON object
            // per line.
            return importSnapshots(indexManager, reader);
        } catch (DataflowConfigurationException e) {
            // The checked parse failure is wrapped to fit the IOException-only signature.
            // JSONException is unchecked and passes through unwrapped.
            throw new IOException(e);
        }
    }

    /**
     * @param indexManager The IndexManager used to persist records
     * @param reader the {@code BufferedReader} containing snapshots
     * @return The number of snapshots imported
     * @throws IOException Re-thrown on error
     * @throws DataflowConfigurationException re-thrown on error
     * @throws JSONException Re-thrown on error
     */
    private long importSnapshots(IndexManager indexManager, BufferedReader reader)
            throws IOException, DataflowConfigurationException, JSONException {
        // Snapshots use smaller batches of 100 with ten writer threads, again without fsync.
        try (BatchPersister<JobSnapshot> persister = new BatchPersister<JobSnapshot>(indexManager, false, BATCH_SIZE, 10)) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                JSONObject jsonObject = new JSONObject(line);
                JobSnapshot snapshot = new JobSnapshot();
                snapshot.setId(jsonObject.getString(ID_FIELD));
                // The contents field holds dataflow XML as text. It is turned into bytes with the
                // platform default charset before parsing, and a parse failure stops the import at
                // this line.
                snapshot.setDataflow(dataflowConfigurationProvider.parseDataflowXML(jsonObject.getString(DATAFLOW_CONTENTS).getBytes()));
                persister.persist(snapshot);
            }

            return persister.getCount();
        }
    }

}
