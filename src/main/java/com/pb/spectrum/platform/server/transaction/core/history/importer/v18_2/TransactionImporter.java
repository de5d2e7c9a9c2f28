/*
 * Reads a gzip-compressed stream of one JSON object per line and rebuilds a
 * ServiceTransactionSummary from each. The service, account, processor and request date form a
 * TransactionSummaryKey, and the id plus three counts complete the summary. Summaries go to a
 * BatchPersister sized at 500, whose count is returned.
 */
package com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.persistence.index.IndexManager;
import com.pb.spectrum.platform.server.transaction.core.service.ServiceTransactionSummary;
import com.pb.spectrum.platform.server.transaction.core.service.TransactionSummaryKey;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class TransactionImporter {

    /**
     * This mapper is static and shared by every instance, and it is used only to read the request
     * date.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private static final String SERVICE_FIELD = "service";
    private static final String ACCOUNT_FIELD = "accountId";
    private static final String PROCESSED_BY_FIELD = "processedBy";
    private static final String REQUEST_DATE_FIELD = "requestDate";
    private static final String ERROR_COUNT_FIELD = "errorCount";
    private static final String FAILURE_COUNT_FIELD = "failureCount";
    private static final String SUCCESS_COUNT_FIELD = "successCount";

    private static final int BATCH_SIZE = 500;

    long importRecords(IndexManager indexManager, InputStream inputStream) throws IOException {
        // Closing the reader also closes the caller's stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new BufferedInputStream(inputStream))))) {
            return importRecords(indexManager, reader);
        }
    }

    private long importRecords(IndexManager indexManager, BufferedReader reader) throws IOException {

        try (BatchPersister<ServiceTransactionSummary> persister = new BatchPersister<>(indexManager, false, BATCH_SIZE)) {

            String line = null;

            while ((line = reader.readLine()) != null) {

                // A malformed line or a missing key throws an unchecked JSONException, which ends
                // the import.
                JSONObject jsonObject = new JSONObject(line);

                // The field's text is parsed as JSON, so a value like 1500000000000 becomes a Date
                // that many milliseconds after the epoch. Text that isn't valid JSON fails with an
                // IOException.
                Date requestDate = objectMapper.readerFor(Date.class).readValue(jsonObject.getString(REQUEST_DATE_FIELD));

                TransactionSummaryKey key = new TransactionSummaryKey(jsonObject.getString(SERVICE_FIELD),
                        jsonObject.getString(ACCOUNT_FIELD), jsonObject.getString(PROCESSED_BY_FIELD),
                        requestDate);

                // The constructor takes the counts in the order success, failure, error, which
                // differs from the order the constants are declared in. Reordering these calls
                // would swap the counts.
                ServiceTransactionSummary summary = new ServiceTransactionSummary(jsonObject.getString("id"),
                        key, jsonObject.getInt(SUCCESS_COUNT_FIELD), jsonObject.getInt(FAILURE_COUNT_FIELD),
                        jsonObject.getInt(ERROR_COUNT_FIELD));

                persister.persist(summary);
            }

            return persister.getCount();
        }
    }
}
