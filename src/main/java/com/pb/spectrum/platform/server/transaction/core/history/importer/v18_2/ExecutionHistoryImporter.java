/*
 * Converts a gzip-compressed stream of execution history, one JSON object per line, into
 * ExecutionHistoryItem documents and writes them through the IndexManager. The package-level entry
 * point wraps the raw stream in decompressing and decoding layers, then hands a reader to the
 * private overload. That overload builds one item per line and feeds it to a BatchPersister, which
 * groups items 500 at a time and writes each group on worker threads. The helper methods turn the
 * nested comments, activity status and report arrays into lists that the line loop attaches to
 * each item.
 */
package com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.persistence.index.IndexManager;
import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;
import com.pb.spectrum.platform.server.transaction.api.processflow.ActivityStatus;
import com.pb.spectrum.platform.server.transaction.api.report.ReportDescriptor;
import com.pb.spectrum.platform.server.transaction.core.history.importer.HistoryImporterConstants;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class used to import execution history items
 */
public class ExecutionHistoryImporter implements HistoryImporterConstants {

    /** The ObjectMapper used to de-serialize dates */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /** Batch size used when importing items */
    private static final int BATCH_SIZE = 500;

    /*
     * Field constants
     */

    private static final String ID_FIELD = "id";
    /**
     * These keys are read from each top-level history object; every one except the activity status
     * and report keys must be present.
     */
    private static final String NAME_FIELD = "name";
    private static final String ITEM_ID_FIELD = "itemId";
    private static final String AGENT_RUNTIME_ID_FIELD = "agentRuntimeId";
    private static final String STARTED_FIELD = "started";
    private static final String FINISHED_FIELD = "finished";
    private static final String COMMENTS_FIELD = "comments";
    private static final String STATUS_FIELD = "status";
    private static final String TYPE_FIELD = "type";
    private static final String USER_FIELD = "user";
    private static final String RECORDS_PROCESSED_FIELD = "recordsProcessed";
    private static final String RECORDS_SUCCEEDED_FIELD = "recordsSucceeded";
    private static final String RECORDS_FAILED_FIELD = "recordsFailed";
    private static final String RECORDS_MALFORMED_FIELD = "recordsMalformed";
    private static final String ACTIVITY_STATUS_FIELD = "activitiesStatus";

    /**
     * Each report entry also reuses the id and name keys declared above.
     */
    private static final String REPORT_FIELD = "reports";
    private static final String REPORT_OUTPUT_FORMAT_FIELD = "outputFormat";

    /**
     * Keys inside one activity status object, which also reuses the started and finished keys; all
     * of them are optional.
     */
    private static final String ACTIVITY_ID_FIELD = "activityId";
    private static final String ACTIVITY_STATUS_ID_FIELD = "activityStatusId";
    private static final String ACTIVITY_TYPE_FIELD = "activityType";
    private static final String ACTIVITY_COMMENT_FIELD = "comment";
    private static final String LABEL_FIELD = "label";
    private static final String PROCESS_ID_FIELD = "processId";
    private static final String ACTIVITY_RETURN_CODE_FIELD = "returnCode";
    private static final String ACTIVITY_STATE_FIELD = "state";

    /**
     * Import history items
     * 
     * @param indexManager The IndexManager used for importing
     * @param inputStream The input stream containing history items
     * @return the number of items imported
     * @throws IOException Re-thrown on error
     */
    long importHistoryItems(IndexManager indexManager, InputStream inputStream) throws IOException {
        // Bytes are buffered, gunzipped, then decoded with the platform default charset because no
        // charset is given. Closing the reader closes the whole chain, including the caller's
        // stream.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new GZIPInputStream(new BufferedInputStream(inputStream))))) {

            return importHistoryItems(indexManager, reader);
        }
    }

    /**
     * Import history items from the specified BufferedReader
     * 
     * @param indexManager The IndexManager used for persistence
     * @param reader The BufferedReader used to read items from
     * @return the number of items persisted
     * @throws IOException Re-thrown on error
     */
    private long importHistoryItems(IndexManager indexManager, BufferedReader reader) throws IOException {
        // Writes are not synced and use the default pool of 5 threads. Leaving the try block
        // closes the persister, which submits any partial batch and waits for every write. A
        // failed batch therefore surfaces as an IOException here, even after all lines were read.
        try (BatchPersister<ExecutionHistoryItem> persister = new BatchPersister<ExecutionHistoryItem>(indexManager,
            false, BATCH_SIZE)) {

            String line = null;
            // Each line must hold one complete JSON object. A blank or malformed line throws an
            // unchecked JSONException that ends the import. The close still waits for the batches
            // already submitted, so items before that line are written.
            while ((line = reader.readLine()) != null) {
                JSONObject jsonObject = new JSONObject(line);
                ExecutionHistoryItem historyItem = new ExecutionHistoryItem();
                // The getString, getInt and getLong calls throw if a key is missing or its value
                // cannot be converted. As a result, every scalar field of the source record is
                // mandatory.
                historyItem.setId(jsonObject.getString(ID_FIELD));
                historyItem.setName(jsonObject.getString(NAME_FIELD));
                historyItem.setItemID(jsonObject.getInt(ITEM_ID_FIELD));
                historyItem.setAgentRuntimeId(jsonObject.getString(AGENT_RUNTIME_ID_FIELD));
                // Jackson parses the string's text as JSON content, so it must be something
                // Jackson can map to a Date. For example, the text 1527800000000 becomes that many
                // epoch milliseconds.
                historyItem.setStarted(objectMapper.readerFor(Date.class).readValue(jsonObject.getString(STARTED_FIELD)));
                historyItem.setFinished(objectMapper.readerFor(Date.class).readValue(jsonObject.getString(FINISHED_FIELD)));
                historyItem.setStatus(jsonObject.getString(STATUS_FIELD));
                historyItem.setType(jsonObject.getString(TYPE_FIELD));
                historyItem.setUser(jsonObject.getString(USER_FIELD));
                historyItem.setRecordsProcessed(jsonObject.getLong(RECORDS_PROCESSED_FIELD));
                historyItem.setRecordsSucceeded(jsonObject.getLong(RECORDS_SUCCEEDED_FIELD));
                historyItem.setRecordsFailed(jsonObject.getLong(RECORDS_FAILED_FIELD));
                historyItem.setRecordsMalformed(jsonObject.getLong(RECORDS_MALFORMED_FIELD));
                // The comments array is mandatory; an empty array yields an empty list.
                historyItem.setComments(getComments(jsonObject.getJSONArray(COMMENTS_FIELD)));
                // Activities and reports are optional: when the key is absent, the item gets no
                // entries of that kind.
                if (jsonObject.has(ACTIVITY_STATUS_FIELD)) {
                    for (ActivityStatus activity : getActivityStatus(jsonObject.getJSONArray(ACTIVITY_STATUS_FIELD))) {
                        historyItem.addActivityStatus(activity);
                    }
                }
                if (jsonObject.has(REPORT_FIELD)) {
                    for (ReportDescriptor report : getReports(jsonObject.getJSONArray(REPORT_FIELD))) {
                        historyItem.addReport(report);
                    }
                }

                // Items are buffered, not written at once; the 500th buffered item triggers
                // submission of the whole batch to the executor.
                persister.persist(historyItem);
            }

            // The count is read before the persister closes and counts items handed over, not
            // items confirmed written. For example, 1,020 lines return 1,020, although the last 20
            // are only written during close.
            return persister.getCount();
        }
    }

    /**
     * Get the reports referenced in the supplied JSONArray
     * 
     * @param reportArray The array to get reports from
     * @return the reports listed in the supplied JSONArray
     * @throws IOException Re-thrown on error
     */
    private List<ReportDescriptor> getReports(JSONArray reportArray) throws IOException {
        // Builds one descriptor per array element, in array order.
        List<ReportDescriptor> reports = new ArrayList<>();

        // Every element must be an object carrying id, name and outputFormat, otherwise a
        // JSONException is thrown.
        for (int x = 0; x < reportArray.length(); x++) {
            JSONObject reportJson = reportArray.getJSONObject(x);
            ReportDescriptor report = new ReportDescriptor();
            report.setId(reportJson.getString(ID_FIELD));
            report.setName(reportJson.getString(NAME_FIELD));
            report.setOutputFormat(reportJson.getString(REPORT_OUTPUT_FORMAT_FIELD));
            reports.add(report);
        }

        return reports;
    }

    /**
     * Get the ActivityStatus objects from the supplied JSONArray
     * 
     * @param activityArray The array to get ActivityStatus objects from
     * @return the ActivityStatus objects from the supplied JSONArray
     * @throws IOException Re-thrown on error
     */
    private List<ActivityStatus> getActivityStatus(JSONArray activityArray) throws IOException {
        List<ActivityStatus> activities = new ArrayList<>();

        for (int x = 0; x < activityArray.length(); x++) {
            JSONObject statusJson = activityArray.getJSONObject(x);
            ActivityStatus activity = new ActivityStatus();

            // Each key is checked before it is read, so a missing key skips its setter instead of
            // failing. An empty object still produces an ActivityStatus that is added to the list.
            if (statusJson.has(ACTIVITY_ID_FIELD)) {
                activity.setActivityId(statusJson.getString(ACTIVITY_ID_FIELD));
            }
            if (statusJson.has(STARTED_FIELD)) {
                activity.setStarted(objectMapper.readerFor(Date.class).readValue(statusJson.getString(STARTED_FIELD)));
            }
            if (statusJson.has(FINISHED_FIELD)) {
                activity.setFinished(objectMapper.readerFor(Date.class).readValue(statusJson.getString(FINISHED_FIELD)));
            }
            if (statusJson.has(LABEL_FIELD)) {
                activity.setLabel(statusJson.getString(LABEL_FIELD));
            }
            if (statusJson.has(PROCESS_ID_FIELD)) {
                activity.setProcessId(statusJson.getString(PROCESS_ID_FIELD));
            }
            // The return code is read as a long, so a numeric string value is also accepted by
            // org.json's conversion.
            if (statusJson.has(ACTIVITY_RETURN_CODE_FIELD)) {
                activity.setReturnCode(statusJson.getLong(ACTIVITY_RETURN_CODE_FIELD));
            }
            if (statusJson.has(ACTIVITY_STATE_FIELD)) {
                activity.setState(statusJson.getString(ACTIVITY_STATE_FIELD));
            }
            if (statusJson.has(ACTIVITY_TYPE_FIELD)) {
                activity.setActivityType(statusJson.getString(ACTIVITY_TYPE_FIELD));
            }
            if (statusJson.has(ACTIVITY_STATUS_ID_FIELD)) {
                activity.setActivityStatusId(statusJson.getString(ACTIVITY_STATUS_ID_FIELD));
            }
            if (statusJson.has(ACTIVITY_COMMENT_FIELD)) {
                activity.setComment(statusJson.getString(ACTIVITY_COMMENT_FIELD));
            }

            activities.add(activity);
        }

        return activities;
    }

    /**
     * Get the comments inside the supplied JSONArray
     * 
     * @param commentsArray The array to get comments from
     * @return the comments inside the supplied JSONArray
     */
    private List<String> getComments(JSONArray commentsArray) {
        // Copies the array's strings in order; an empty array gives an empty list.
        List<String> comments = new ArrayList<>();

        for (int x = 0; x < commentsArray.length(); x++) {
            comments.add(commentsArray.getString(x));
        }

        return comments;
    }

}
