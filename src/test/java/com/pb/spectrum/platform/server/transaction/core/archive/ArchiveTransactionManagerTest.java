/*
 * Tests the history archive through the example host. Helpers create jobs and process flows whose
 * start time lies a given number of days back. A run then happens either through the host's
 * archive runner or directly through archiveTransactionHistory.archive(). Afterwards the tests
 * check which history items the index still finds and what the zip in the archive folder holds.
 * Each workbook entry in that zip is flattened to "row:cell=value" text, so assertions can match
 * exact cell positions. Settings such as the maximum count, retention, purge and archive flags are
 * changed through archiveConfiguration before a run.
 */
package com.pb.spectrum.platform.server.transaction.core.archive;

import static org.junit.jupiter.api.Assertions.*;

import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityCompletedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityStartedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowCompletedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowStartedEvent;
import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;
import com.pb.spectrum.platform.server.transaction.api.history.event.StartHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.types.FlowState;
import com.pb.spectrum.platform.server.transaction.core.HostTestSupport;
import com.pb.spectrum.platform.server.transaction.core.archive.task.ArchiveRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;

class ArchiveTransactionManagerTest extends HostTestSupport {

    /**
     * The age is relative to when the test runs. For example, daysAgo(40) is now minus 40 ×
     * 86,400,000 = 3,456,000,000 ms.
     */
    private static Date daysAgo(int days) {
        return new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
    }

    /**
     * Creates a job on a dataflow named "Flow-" plus the id. A start event then stamps the
     * backdated start time on its history item.
     */
    private void job(String id, int daysAgo) throws Exception {
        createJob(id, "Flow-" + id);
        host.historyTransactionManager.handleHistoryEvent(new StartHistoryEvent(id, FlowState.RUNNING, daysAgo(daysAgo)));
    }

    /**
     * Creates the flow "PF-" plus the id and drives it through these steps, all stamped at the
     * same backdated time: start, activity "a1" labelled Load, completion of that activity with
     * return code 3 and comment "done", then completion of the flow.
     */
    private void processFlow(String id, int daysAgo) throws Exception {
        Date at = daysAgo(daysAgo);
        String xml = "<processflow name=\"PF-" + id + "\"/>";
        host.processFlowTransactionManager.createProcessFlow(id, "PF-" + id, "agent-1",
                host.processFlowConfigurationProvider.parseDataflowXML(xml.getBytes(StandardCharsets.UTF_8)));
        host.processFlowTransactionManager.processFlowStateChanged(new ProcessFlowStartedEvent(id, "RUNNING", at));
        host.processFlowTransactionManager.activityStateChanged(new ActivityStartedEvent(id, "a1", "RUNNING", at, "Load", null));
        host.processFlowTransactionManager.activityStateChanged(new ActivityCompletedEvent(id, "a1", "SUCCEEDED", at, 3, "done"));
        host.processFlowTransactionManager.processFlowStateChanged(new ProcessFlowCompletedEvent(id, "SUCCEEDED", at));
    }

    /**
     * An item counts as kept while the index still finds it by id. This read bypasses any
     * permission check.
     */
    private boolean kept(String id) {
        return host.indexManager.find(ExecutionHistoryItem.class, id) != null;
    }

    /**
     * Takes a comma-separated list of ids. Each id is used as the assertion message, so a failure
     * names the item.
     */
    private void assertKept(String ids, boolean expected) {
        for (String id : ids.split(",")) {
            assertEquals(expected, kept(id), id);
        }
    }

    private File archiveDir() {
        return new File(workDir, "archive");
    }

    /** Sheets of each workbook in the archive folder's only entry, a zip, as "row:cell=value" text. */
    private Map<String, String> zippedSheets() throws Exception {
        // The archive folder must hold exactly one file, and it must be a zip. The listing or the
        // name is printed if not.
        String[] names = archiveDir().list();
        assertEquals(1, names.length, Arrays.toString(names));
        assertTrue(names[0].endsWith(".zip"), names[0]);
        // The TreeMap orders the entries by name, which fixes the key order that the first test
        // compares as a string.
        Map<String, String> sheets = new TreeMap<>();
        try (ZipFile zip = new ZipFile(new File(archiveDir(), names[0]))) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                // Every zip entry is read as a binary .xls workbook, and only its first sheet is
                // flattened.
                try (HSSFWorkbook wb = new HSSFWorkbook(zip.getInputStream(e))) {
                    HSSFSheet sheet = wb.getSheetAt(0);
                    StringBuilder text = new StringBuilder();
                    // Each cell appends "row:column=value " with a trailing space. Numeric cells
                    // print as doubles, so a number 1 in row 1, column 1 gives "1:1=1.0 ".
                    sheet.forEach(row -> row.forEach(c -> text.append(row.getRowNum()).append(':')
                            .append(c.getColumnIndex()).append('=').append(c.toString()).append(' ')));
                    sheets.put(e.getName(), text.toString());
                }
            }
        }
        return sheets;
    }

    /** The archive task purges history past retention and archives it as zipped workbooks. */
    @Test
    void archiveTaskPurgesOldHistoryIntoZippedWorkbooks() throws Exception {
        // At 40 days old, the test expects the default retention to purge this job.
        job("old-job", 40);
        // The purge archives every item it removes, also one whose status entry is gone.
        host.aclConfigurationProvider.deleteAce("Platform.Job Status", "Flow-old-job");
        // At 20 days old, this job is expected to survive the run.
        job("new-job", 20);
        processFlow("old-pf", 40);
        processFlow("new-pf", 0);
        // The manager reports Waiting before any run and again after a run completes.
        assertEquals("Waiting", host.archiveTransactionManager.getArchiveStatus());

        host.archiveRunner.runTask();

        assertKept("old-job,old-pf", false);
        assertKept("new-job,new-pf", true);
        assertEquals("Waiting", host.archiveTransactionManager.getArchiveStatus());
        Map<String, String> sheets = zippedSheets();
        // There is one workbook per item type, and an old-enough item of each type yields that
        // type's workbook.
        assertEquals("[Job.xls, ProcessFlow.xls]", sheets.keySet().toString());
        String jobs = sheets.get("Job.xls");
        // The old job fills row 1 with id, number 1 (the first item created), dataflow name, user
        // admin and type.
        assertTrue(jobs.contains("1:0=old-job 1:1=1.0 1:2=Flow-old-job 1:3=admin 1:4=job "), jobs);
        assertFalse(jobs.contains("new-job"), jobs);
        String flows = sheets.get("ProcessFlow.xls");
        // The flow's own row carries number 3, since it is the third item created after the two
        // jobs. Its Load activity follows in row 3 with state, return code and comment.
        assertTrue(flows.contains("2:0=PF-old-pf 2:1=3.0 2:2=PF-old-pf 2:3=admin 2:4=processflow "), flows);
        assertTrue(flows.contains("3:1=Load 3:2=succeeded 3:3=3.0 "), flows);
        assertTrue(flows.contains("3:6=done"), flows);
        assertFalse(flows.contains("new-pf"), flows);
    }

    /** A runner's copy keeps its type and trims a type over the maximum by the excess; negative trims nothing. */
    @Test
    void maximumRecordCountTrimsEachType() throws Exception {
        // With archiving off, purges remove items without writing any zip, which the last
        // assertion of this test relies on.
        host.archiveConfiguration.setArchiveEnabled(false);
        job("j1", 1);
        job("j2", 1);
        processFlow("p1", 1);
        processFlow("p2", 1);
        processFlow("p3", 1);

        // All items are one day old and no maximum is set yet, so this run removes nothing.
        host.archiveTransactionHistory.archive();
        assertKept("j1,j2,p1,p2,p3", true);

        // With a maximum of 2, the two jobs stay. The three flows exceed it by one, so p1, the
        // first flow created, is removed.
        host.archiveConfiguration.setMaxHistoryRecordCount(2);
        host.archiveRunner.setType(GeneralTask.RunnableType.SYSTEM);
        // prototype() returns a new runner. The test checks that the copy carries the SYSTEM type
        // set on the original, then runs the copy.
        ArchiveRunner copy = (ArchiveRunner) host.archiveRunner.prototype();
        assertEquals(GeneralTask.RunnableType.SYSTEM, copy.getType());
        copy.runTask();
        assertKept("j1,j2,p2,p3", true);
        assertKept("p1", false);

        // A maximum of zero removes every item of each type.
        host.archiveConfiguration.setMaxHistoryRecordCount(0);
        host.archiveTransactionHistory.archive();
        assertKept("j1,j2,p1,p2,p3", false);
        // No archive folder appears, because archiving was switched off at the start of this test.
        assertFalse(archiveDir().exists());
    }

    /** With purge off nothing changes; with nothing to purge an empty zip is still written. */
    @Test
    void purgeOffChangesNothingAndEmptyRunStillZips() throws Exception {
        // At 400 days old, this job is past the retention set later in this test but within 500
        // days.
        job("j1", 400);
        host.archiveConfiguration.setPurgeEnabled(false);
        // Retention 0 with purge disabled still keeps the item and writes no archive.
        host.archiveConfiguration.setArchiveRetain(0);
        host.archiveTransactionHistory.archive();
        assertKept("j1", true);
        assertFalse(archiveDir().exists());

        host.archiveConfiguration.setPurgeEnabled(true);
        // A retention of 500 days covers the 400-day-old item. So nothing is purged, yet a zip
        // with no entries is still written.
        host.archiveConfiguration.setArchiveRetain(500);
        host.archiveTransactionHistory.archive();
        assertKept("j1", true);
        assertEquals(Map.of(), zippedSheets());
    }

    /** A failing archive write throws from archive() and keeps the item; the runner only logs it; the status is Waiting. */
    @Test
    void failingRunIsLoggedByRunner() throws Exception {
        // A plain file stands where a directory is needed, so creating the archive folder beneath
        // it fails.
        File blocker = new File(workDir, "blocker");
        assertTrue(blocker.createNewFile());
        host.archiveConfiguration.setArchiveDirectory(new File(blocker, "archive").getPath());
        // At 40 days old, this job is due for purging.
        job("j1", 40);
        // archive() lets the failure out, and the item stays in the index because it could not be
        // archived.
        assertThrows(Exception.class, host.archiveTransactionHistory::archive);
        assertKept("j1", true);
        assertEquals("Waiting", host.archiveTransactionManager.getArchiveStatus());
        // The runner catches the same failure instead of throwing it.
        assertDoesNotThrow(host.archiveRunner::runTask);
        assertEquals("Waiting", host.archiveTransactionManager.getArchiveStatus());
    }
}
