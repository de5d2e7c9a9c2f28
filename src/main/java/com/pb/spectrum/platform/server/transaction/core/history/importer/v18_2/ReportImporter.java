/*
 * Reads a gzip-compressed stream holding one JSON report per line, copies its seven fields into a
 * Report, and passes each Report to a BatchPersister sized at 500. The persister's count is the
 * result. The package-level method sets up decoding of the compressed stream, and the private
 * overload runs the per-line loop.
 */
package com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.persistence.index.IndexManager;
import com.pb.spectrum.platform.server.transaction.api.report.Report;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class ReportImporter {

    /**
     * This mapper is static and shared by every instance, and it is used only to read the
     * completed date.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private static final String ID_FIELD = "id";
    private static final String JOB_ID_FIELD = "jobId";
    private static final String NAME_FIELD = "name";
    private static final String OUTPUT_FORMAT = "outputFormat";
    private static final String OWNER_FIELD = "owner";
    private static final String REPORT_CONTENTS = "contents";
    private static final String COMPLETED_FIELD = "completed";

    private static final int BATCH_SIZE = 500;

    long importReports(IndexManager indexManager, InputStream inputStream) throws IOException {
        // Closing the reader also closes the caller's stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new BufferedInputStream(inputStream))))) {
            return importReports(indexManager, reader);
        }
    }

    private long importReports(IndexManager indexManager, BufferedReader reader) throws IOException {

        try (BatchPersister<Report> persister = new BatchPersister<>(indexManager, false, BATCH_SIZE)) {

            String line = null;

            while ((line = reader.readLine()) != null) {

                // A malformed line or a missing key throws an unchecked JSONException that stops
                // the import.
                JSONObject jsonObject = new JSONObject(line);

                Report report = new Report();

                report.setId(jsonObject.getString(ID_FIELD));
                report.setJobId(jsonObject.getString(JOB_ID_FIELD));
                // The field's text is itself parsed as JSON, so a value such as 1500000000000
                // becomes a Date that many milliseconds after the epoch. Text that isn't valid
                // JSON throws an IOException.
                report.setCompleted(objectMapper.readerFor(Date.class).readValue(jsonObject.getString(COMPLETED_FIELD)));
                report.setName(jsonObject.getString(NAME_FIELD));
                report.setOutputFormat(jsonObject.getString(OUTPUT_FORMAT));
                report.setOwner(jsonObject.getString(OWNER_FIELD));
                report.setReportContents(jsonObject.getString(REPORT_CONTENTS));

                persister.persist(report);
            }

            return persister.getCount();
        }
    }
}
