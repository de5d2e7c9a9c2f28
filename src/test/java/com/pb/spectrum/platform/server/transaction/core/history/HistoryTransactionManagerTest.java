/*
 * Drives the history manager through the example host. Events passed to handleHistoryEvent create
 * and update ExecutionHistoryItem records. The tests read these back directly from the index
 * manager, bypassing the manager's permission checks. Reads, listings and removals through the
 * manager are checked against ACL entries granted per status type or flow type and per flow name.
 * The last tests build zip archives of gzipped JSON-lines sections plus a version.txt, then check
 * what deployArchive imports. Created items record the logged-in user, which is "admin" unless a
 * test switches it.
 */
package com.pb.spectrum.platform.server.transaction.core.history;

import static org.junit.jupiter.api.Assertions.*;

import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.api.persistence.index.search.QueryBuilder;
import com.pb.spectrum.api.persistence.index.search.Search;
import com.pb.spectrum.platform.server.transaction.api.history.*;
import com.pb.spectrum.platform.server.transaction.api.history.event.*;
import com.pb.spectrum.platform.server.transaction.api.history.types.FlowState;
import com.pb.spectrum.platform.server.transaction.api.history.types.FlowType;
import com.pb.spectrum.platform.server.transaction.api.processflow.ActivityStatus;
import com.pb.spectrum.platform.server.transaction.api.report.Report;
import com.pb.spectrum.platform.server.transaction.api.report.ReportDescriptor;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowSnapshot;
import com.pb.spectrum.platform.server.transaction.core.HostTestSupport;
import com.pb.spectrum.platform.server.transaction.core.bundle.impl.ResourceBundleItem;
import com.pb.spectrum.platform.server.transaction.core.job.impl.JobSnapshot;
import com.pb.spectrum.platform.server.transaction.core.service.ServiceTransactionSummary;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.*;

import org.junit.jupiter.api.Test;
import org.springframework.security.access.AccessDeniedException;

class HistoryTransactionManagerTest extends HostTestSupport {

    private ExecutionHistoryItem on(HistoryEvent e) throws Exception {
        return host.historyTransactionManager.handleHistoryEvent(e);
    }

    private ExecutionHistoryItem create(String id, FlowType type, String name, String agent) throws Exception {
        return on(new CreateHistoryEvent(id, type, name, agent));
    }

    /**
     * Reads straight from the index, so no ACL applies here, unlike getHistoryItem.
     */
    private ExecutionHistoryItem item(String id) {
        return host.indexManager.find(ExecutionHistoryItem.class, id);
    }

    /**
     * Registers the flow ACL type with the given mask before adding an entry for the name. The
     * status-type entries in these tests use createAce alone.
     */
    private void grant(String type, int mask, String name) {
        host.aclConfigurationProvider.registerType(type, mask, true);
        host.aclConfigurationProvider.createAce(type, name);
    }

    /**
     * The status id given here is what an update without an activity id matches on.
     */
    private static ActivityStatus activity(String activityId, String statusId) {
        ActivityStatus a = new ActivityStatus();
        a.setActivityId(activityId);
        a.setActivityStatusId(statusId);
        a.setActivityType("Job");
        return a;
    }

    /** Each event kind changes the stored item as stated; another kind raises. */
    @Test
    void itemLifeThroughEvents() throws Exception {
        // Fixed epoch-millisecond times make the date equality checks exact.
        Date t1 = new Date(1000), t2 = new Date(2000), t3 = new Date(3000);
        // Items created while alice is logged in record her as their user. The finally block
        // switches back to admin even if a create throws.
        SecurityHelper.getInstance().setLoggedInUsername("alice");
        int first;
        try {
            first = create("i0", FlowType.JOB, "Other", "agent-1").getItemID();
            create("i1", FlowType.JOB, "Flow", "agent-1");
        } finally {
            SecurityHelper.getInstance().setLoggedInUsername("admin");
        }
        ExecutionHistoryItem i = item("i1");
        // Item numbers rise by one per create, so i1 is i0's number plus 1.
        assertEquals(first + 1, i.getItemID());
        // New items start as "ready", and FlowType.JOB is stored as "job".
        assertEquals(List.of("ready", "alice", "job", "Flow", "agent-1"),
                List.of(i.getStatus(), i.getUser(), i.getType(), i.getName(), i.getAgentRuntimeId()));
        on(new StartHistoryEvent("i1", FlowState.RUNNING, t1));
        assertEquals("running", item("i1").getStatus());
        assertEquals(t1, item("i1").getStarted());
        // The progress event carries succeeded, failed and malformed counts. Processed is their
        // sum, so 5 + 2 + 1 = 8.
        on(new ProgressHistoryEvent("i1", 5, 2, 1));
        i = item("i1");
        assertEquals(List.of(5L, 2L, 1L, 8L), List.of(i.getRecordsSucceeded(), i.getRecordsFailed(),
                i.getRecordsMalformed(), i.getRecordsProcessed()));
        on(new FinishHistoryEvent("i1", FlowState.SUCCEEDED, List.of("done"), t2));
        assertEquals("succeeded", item("i1").getStatus());
        assertEquals(t2, item("i1").getFinished());
        assertEquals(List.of("done"), item("i1").getComments());
        // The activity starts with no status id. The completion below finds it by its activity id
        // "a1".
        on(new StartActivityHistoryEvent("i1", activity("a1", null), null));
        // FAILED is stored as "failed", and the int return code 4 is read back as 4L.
        on(new CompleteActivityHistoryEvent("i1", "a1", FlowState.FAILED, t3, 4, "bad"));
        ActivityStatus a = item("i1").getActivitiesStatus().get(0);
        assertEquals(List.of(t3, "failed", 4L, "bad"), List.of(a.getFinished(), a.getState(), a.getReturnCode(), a.getComment()));
        // An update that names "a1" sets both the type and the status id.
        on(new UpdateActivityHistoryEvent("i1", "a1", "Job", "child-1"));
        a = item("i1").getActivitiesStatus().get(0);
        assertEquals(List.of("Job", "child-1"), List.of(a.getActivityType(), a.getActivityStatusId()));
        // Without an activity id, the update finds the activity by status id "child-1", set by the
        // previous update.
        on(new UpdateActivityHistoryEvent("i1", null, "Sub", "child-1"));
        assertEquals("Sub", item("i1").getActivitiesStatus().get(0).getActivityType());
        // An anonymous HistoryEvent subclass is a kind the manager does not handle, so it raises.
        assertThrows(HistoryTransactionException.class, () -> on(new HistoryEvent("i1") { }));
    }

    /** A finish in a running state keeps the finish time; unmatched activity updates change nothing; locks are freed. */
    @Test
    void eventBranches() throws Exception {
        create("i1", FlowType.JOB, "Flow", "agent-1");
        // For each non-final state, the finish event records the state and a comment but leaves
        // the finish time null, even though a time is given.
        for (FlowState running : List.of(FlowState.READY, FlowState.RUNNING, FlowState.REPORTING, FlowState.PAUSED)) {
            on(new FinishHistoryEvent("i1", running, List.of(running.getValue()), new Date(5000)));
            assertNull(item("i1").getFinished(), running.getValue());
            assertEquals(running.getValue(), item("i1").getStatus());
        }
        // Comments accumulate across the four finish events in order.
        assertEquals(List.of("ready", "running", "reporting", "paused"), item("i1").getComments());
        for (FlowState end : List.of(FlowState.FAILED, FlowState.STOPPED)) {
            // FAILED and STOPPED do set the finish time. The ordinal serves only as a distinct
            // millisecond value.
            on(new FinishHistoryEvent("i1", end, null, new Date(end.ordinal())));
            assertEquals(new Date(end.ordinal()), item("i1").getFinished());
        }
        on(new StartActivityHistoryEvent("i1", activity("a1", null), null));
        on(new StartActivityHistoryEvent("i1", activity("a2", "child-2"), null));
        // A completion for the unknown activity "zz" changes nothing, so a1's state stays null.
        on(new CompleteActivityHistoryEvent("i1", "zz", FlowState.FAILED, new Date(), 9, "x"));
        on(new UpdateActivityHistoryEvent("i1", null, "Sub", "child-9"));
        // Status id "child-9" matched nothing, while "child-2" matches a2 only. So a2 becomes
        // "Sub" and a1 stays "Job".
        on(new UpdateActivityHistoryEvent("i1", null, "Sub", "child-2"));
        List<ActivityStatus> acts = item("i1").getActivitiesStatus();
        assertNull(acts.get(0).getState());
        assertEquals(List.of("Job", "Sub"), List.of(acts.get(0).getActivityType(), acts.get(1).getActivityType()));
        // An update for an unknown item returns null and does not create that item.
        assertNull(on(new UpdateActivityHistoryEvent("gone", null, null, "c")));
        assertNull(item("gone"));
        // Locking i1 from another thread would block if any handler above had left the lock held.
        // The 10-second bound fails the test instead of letting it hang.
        CompletableFuture.runAsync(() -> {
            host.historyItemMap.lockAndGet("i1");
            host.historyItemMap.putAndUnlock("i1", "i1");
        }).get(10, TimeUnit.SECONDS);
    }

    /** Comment, parent and report descriptor are stored on the item. */
    @Test
    void commentParentAndReport() throws Exception {
        create("i1", FlowType.JOB, "Flow", "agent-1");
        host.historyTransactionManager.addComment("i1", "c1");
        host.historyTransactionManager.addComment("i1", "c2");
        // addParent sets the item's parentHistoryItemId.
        host.historyTransactionManager.addParent("i1", "p1");
        host.historyTransactionManager.addHistoryItemReport("i1", new ReportDescriptor("r1", "Summary", "pdf"));
        ExecutionHistoryItem i = item("i1");
        assertEquals(List.of("c1", "c2"), i.getComments());
        assertEquals("p1", i.getParentHistoryItemId());
        // Reports come back as a collection, and the first one is the only one added.
        ReportDescriptor r = i.getReports().iterator().next();
        assertEquals(List.of("r1", "Summary", "pdf"), List.of(r.getId(), r.getName(), r.getOutputFormat()));
    }

    /** An item is returned only when EXECUTE on its flow or READ on its status type is granted. */
    @Test
    void getHistoryItemChecksAcl() throws Exception {
        create("j1", FlowType.JOB, "JobA", "agent-1");
        create("j2", FlowType.JOB, "JobB", "agent-1");
        create("p1", FlowType.PROCESS_FLOW, "PfA", "agent-1");
        create("p2", FlowType.PROCESS_FLOW, "PfB", "agent-1");
        create("p3", FlowType.PROCESS_FLOW, "JobA", "agent-1");
        // With no ACL entries yet, even an existing item is hidden.
        assertNull(host.historyTransactionManager.getHistoryItem("j1"));
        // The status entry for JobA reveals j1. p3 is also named JobA but is a process flow, so it
        // stays hidden.
        host.aclConfigurationProvider.createAce("Platform.Job Status", "JobA");
        grant("Platform.Job", 32, "JobB");
        host.aclConfigurationProvider.createAce("Platform.ProcessFlow Status", "PfA");
        grant("Platform.ProcessFlow", 32, "PfB");
        for (String id : List.of("j1", "j2", "p1", "p2")) {
            assertEquals(id, host.historyTransactionManager.getHistoryItem(id).getId());
        }
        // No ACL entry covers p3, so it is hidden.
        assertNull(host.historyTransactionManager.getHistoryItem("p3"));
        // An unknown id yields null rather than an exception.
        assertNull(host.historyTransactionManager.getHistoryItem("missing"));
    }

    /** The listing keeps permitted names in index order; the total counts every match. */
    @Test
    void listFiltersByPermittedNameAndTotalCountsAll() throws Exception {
        // The creation order p1, j1, j2, p2, j3 is the index order that the listing keeps.
        create("p1", FlowType.PROCESS_FLOW, "PfA", "agent-1");
        create("j1", FlowType.JOB, "JobA", "agent-1");
        create("j2", FlowType.JOB, "JobB", "agent-1");
        create("p2", FlowType.PROCESS_FLOW, "PfB", "agent-1");
        create("j3", FlowType.JOB, "JobA", "agent-2");
        // Jobs named JobA (j1, j3) are permitted through the status type, and flows named PfA
        // through the flow type. JobB and PfB get no entries.
        host.aclConfigurationProvider.createAce("Platform.Job Status", "JobA");
        grant("Platform.ProcessFlow", 32, "PfA");
        Search all = new Search(QueryBuilder.builder().terms("type", "job", "processflow").build());
        List<String> ids = new ArrayList<>();
        host.historyTransactionManager.listHistoryItems(all).forEach(i -> ids.add(i.getId()));
        // j2 and p2 are dropped from the list, and the order of the rest is unchanged.
        assertEquals(List.of("p1", "j1", "j3"), ids);
        // The total counts all 5 matches, regardless of permissions.
        assertEquals(5, host.historyTransactionManager.getTotal(all));
    }

    /** Removal needs DELETE on the status type, ignores unknown ids and updates the parent's activity. */
    @Test
    void removeHistoryItem() throws Exception {
        create("parent", FlowType.PROCESS_FLOW, "Pf", "agent-1");
        // The parent's activity a1 points at status id "child", which the removal below has to
        // update.
        on(new StartActivityHistoryEvent("parent", activity("a1", "child"), null));
        create("child", FlowType.JOB, "Flow", "agent-1");
        host.historyTransactionManager.addParent("child", "parent");
        create("j2", FlowType.JOB, "Other", "agent-1");
        create("p2", FlowType.PROCESS_FLOW, "Flow", "agent-1");
        // Only jobs named Flow get the entry on the job status type. j2 is named Other and p2 is a
        // process flow, so removing either is denied.
        host.aclConfigurationProvider.createAce("Platform.Job Status", "Flow");
        assertThrows(AccessDeniedException.class, () -> host.historyTransactionManager.removeHistoryItem("j2"));
        assertThrows(AccessDeniedException.class, () -> host.historyTransactionManager.removeHistoryItem("p2"));
        assertNotNull(item("j2"));
        assertNotNull(item("p2"));
        // Removing an unknown id neither throws nor changes anything.
        host.historyTransactionManager.removeHistoryItem("unknown");
        host.historyTransactionManager.removeHistoryItem("child");
        assertNull(item("child"));
        // Removing the child clears the type on the parent's activity that pointed at it.
        assertNull(item("parent").getActivitiesStatus().get(0).getActivityType());
        host.aclConfigurationProvider.createAce("Platform.ProcessFlow Status", "Flow");
        host.historyTransactionManager.removeHistoryItem("p2");
        assertNull(item("p2"));
    }

    /** Unfinished items of the type and runtime become FAILED; others stay. */
    @Test
    void cleanupUncompletedItems() throws Exception {
        create("ready", FlowType.JOB, "F", "agent-1");
        create("paused", FlowType.JOB, "F", "agent-1");
        // Finishing in PAUSED, a non-final state, leaves this item uncompleted.
        on(new FinishHistoryEvent("paused", FlowState.PAUSED, null));
        create("running", FlowType.JOB, "F", "agent-1");
        on(new StartHistoryEvent("running", FlowState.RUNNING, new Date()));
        create("done", FlowType.JOB, "F", "agent-1");
        on(new FinishHistoryEvent("done", FlowState.SUCCEEDED, null));
        create("other", FlowType.JOB, "F", "agent-2");
        create("pf", FlowType.PROCESS_FLOW, "F", "agent-1");
        // The ready, paused and running jobs on agent-1 are uncompleted, and their ids come back
        // in creation order. done is final, other runs on agent-2 and pf is not a job, so these
        // three are left alone.
        assertEquals(List.of("ready", "paused", "running"),
                host.historyTransactionManager.cleanupUncompletedHistoryItem("job", "agent-1"));
        for (String id : List.of("ready", "paused", "running")) {
            assertEquals("failed", item(id).getStatus());
        }
        assertEquals("succeeded", item("done").getStatus());
        assertEquals("ready", item("other").getStatus());
        assertEquals("ready", item("pf").getStatus());
    }

    /**
     * Joins the lines with newlines into an in-memory gzip stream. Closing the writer finishes the
     * gzip stream before the bytes are taken, so the result is complete.
     */
    private static byte[] gzip(List<String> lines) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (Writer w = new OutputStreamWriter(new GZIPOutputStream(out), StandardCharsets.UTF_8)) {
            for (String line : lines) {
                w.write(line + "\n");
            }
        }
        return out.toByteArray();
    }

    /**
     * Builds a zip whose first entry, version.txt, holds the version as JSON. Then comes one entry
     * per section, each the gzip of its JSON lines, in the map's iteration order.
     */
    private File archive(String name, String version, Map<String, List<String>> sections) throws IOException {
        File zip = new File(workDir, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("version.txt"));
            out.write(("{\"version\":\"" + version + "\"}").getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, List<String>> e : sections.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(gzip(e.getValue()));
            }
        }
        return zip;
    }

    /**
     * One JSON record for item n, with 1 + comments copies of "c". Times are epoch-millisecond
     * strings, and recordsProcessed is 3000000000, beyond the int range.
     */
    private static String historyLine(int n, int comments) {
        return "{\"id\":\"h" + n + "\",\"name\":\"Flow\",\"itemId\":" + n + ",\"agentRuntimeId\":\"agent-1\","
                + "\"started\":\"1530000000000\",\"finished\":\"1530000001000\",\"status\":\"succeeded\","
                + "\"type\":\"job\",\"user\":\"bob\",\"recordsProcessed\":3000000000,\"recordsSucceeded\":2,"
                + "\"recordsFailed\":1,\"recordsMalformed\":0,\"comments\":[\"c\"" + ",\"c\"".repeat(comments) + "],"
                + "\"activitiesStatus\":[{\"activityId\":\"a1\",\"returnCode\":7}],"
                + "\"reports\":[{\"id\":\"r1\",\"name\":\"Summary\",\"outputFormat\":\"pdf\"}]}";
    }

    /** A downloaded 18.2 archive lands whole in the index before completion is reported. */
    @Test
    void deployArchiveImportsEverySection() throws Exception {
        List<String> history = new ArrayList<>();
        // 1201 records, so "h1200" is the last one imported.
        for (int n = 0; n < 1201; n++) {
            history.add(historyLine(n, 0));
        }
        Map<String, List<String>> sections = new LinkedHashMap<>();
        sections.put("execution_history.zip", history);
        // The report body is "body" in Base64, which the test later reads back as raw bytes.
        sections.put("reports.zip", List.of("{\"id\":\"r1\",\"jobId\":\"h0\",\"name\":\"Summary\",\"outputFormat\":\"pdf\","
                + "\"owner\":\"bob\",\"contents\":\"" + Base64.getEncoder().encodeToString("body".getBytes()) + "\",\"completed\":\"1530000000000\"}"));
        sections.put("job_snapshots.zip", List.of("{\"id\":\"h0\",\"contents\":\"<dataflow name='Flow'/>\"}"));
        sections.put("resource_bundles.zip", List.of("{\"id\":\"b1\",\"jobId\":\"h0\",\"name\":\"B\",\"source\":\"S\","
                + "\"type\":\"geo\",\"filenameMap\":{\"data\":\"x.res\"}}"));
        sections.put("processflow_snapshots.zip", List.of("{\"id\":\"p1\",\"contents\":\"<processflow name='Pf'/>\"}"));
        List<String> transactions = new ArrayList<>();
        for (int n = 0; n < 999; n++) {
            transactions.add("{\"id\":\"t" + n + "\",\"service\":\"Geocode\",\"accountId\":\"acme\",\"processedBy\":\"G\","
                    + "\"requestDate\":\"1530000000000\",\"successCount\":3,\"failureCount\":2,\"errorCount\":1}");
        }
        sections.put("transactions.zip", transactions);
        String url = archive("source.zip", "18.2", sections).toURI().toURL().toString();
        // The given local path does not exist. The test then expects the archive fetched from the
        // URL into tmp/archive.zip.
        File missing = new File(workDir, "elsewhere/archive.zip");
        host.historyTransactionManager.deployArchive(new HistoryArchiveDeployment(missing.getPath(), url));
        // Transactions are counted right after deployArchive returns, so the import must be whole
        // by then.
        assertEquals(999, host.indexManager.count(ServiceTransactionSummary.class,
                new Search(QueryBuilder.builder().term("key.service", "Geocode").build())));

        assertTrue(new File(workDir, "tmp/archive.zip").isFile());
        // The source URL is recorded as imported.
        assertEquals(List.of(url), host.historyConfigurationProvider.getImportedArchives());
        assertEquals(1201, host.historyTransactionManager.getTotal(new Search(QueryBuilder.builder().term("type", "job").build())));
        ExecutionHistoryItem h = item("h1200");
        // With 0 extra comments, h1200 keeps a single "c". recordsProcessed survives as
        // 3000000000L.
        assertEquals(List.of("Flow", 1200, "bob", "succeeded", 3000000000L, 1L, List.of("c")), List.of(h.getName(), h.getItemID(),
                h.getUser(), h.getStatus(), h.getRecordsProcessed(), h.getRecordsFailed(), h.getComments()));
        assertEquals(new Date(1530000001000L), h.getFinished());
        assertEquals(7L, h.getActivitiesStatus().get(0).getReturnCode());
        assertEquals("Summary", h.getReports().iterator().next().getName());
        assertEquals("body", new String(host.indexManager.find(Report.class, "r1").getReportBytes()));
        assertEquals("Flow", host.indexManager.find(JobSnapshot.class, "h0").getDataflow().getName());
        assertEquals(Map.of("data", "x.res"), host.indexManager.find(ResourceBundleItem.class, "b1").getFileMap());
        assertEquals("Pf", host.indexManager.find(ProcessFlowSnapshot.class, "p1").getProcessFlow().getName());
        ServiceTransactionSummary t = host.indexManager.find(ServiceTransactionSummary.class, "t998");
        assertEquals(List.of("Geocode", "acme", 3, 2, 1), List.of(t.getService(), t.getKey().getAccountId(),
                t.getSuccessCount(), t.getFailureCount(), t.getErrorCount()));
    }

    /** A local archive is read in place and is whole on return; an unknown version writes nothing and is not marked completed. */
    @Test
    void deployArchiveLocalAndUnknownVersion() throws Exception {
        // This URL points at a file that was never created. The local file exists, so the URL is
        // never fetched, yet it is what gets recorded as imported.
        String noDownload = new File(workDir, "absent.zip").toURI().toString();
        List<String> history = new ArrayList<>();
        // 2001 records, each with 21 comments.
        for (int n = 0; n < 2001; n++) {
            history.add(historyLine(n, 20));
        }
        File local = archive("local.zip", "18.2", Map.of("execution_history.zip", history));
        host.historyTransactionManager.deployArchive(new HistoryArchiveDeployment(local.getPath(), noDownload));
        assertEquals(2001, host.historyTransactionManager.getTotal(new Search(QueryBuilder.builder().term("type", "job").build())));
        // An archive with version 17.1 is rejected with IllegalArgumentException before any of its
        // items are written.
        File old = archive("old.zip", "17.1", Map.of("execution_history.zip", List.of(historyLine(9999, 0))));
        assertThrows(IllegalArgumentException.class, () -> host.historyTransactionManager
                .deployArchive(new HistoryArchiveDeployment(old.getPath(), "old")));
        assertNull(item("h9999"));
        // Only the first, successful deployment is recorded as imported.
        assertEquals(List.of(noDownload), host.historyConfigurationProvider.getImportedArchives());
        // No tmp folder exists, since both deployments read local files.
        assertFalse(new File(workDir, "tmp").exists());
    }
}
