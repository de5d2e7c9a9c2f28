/*
 * Exercises the job transaction manager against the host from HostTestSupport. Jobs are created
 * through createJob and then changed through progress, status, comment, report and bundle calls.
 * Each change is read back with getJob, getJobSnapshot or a direct lookup in the index. The
 * removal tests turn the "Platform.Job Status" ACE off and on to show that removeJob checks
 * permission. They also show how removeJobWithoutLock treats the job's data, its snapshot and the
 * activity in its parent process flow under each DeleteOperation.
 */
package com.pb.spectrum.platform.server.transaction.core.job;

import static org.junit.jupiter.api.Assertions.*;

import com.pb.spectrum.api.persistence.index.search.QueryBuilder;
import com.pb.spectrum.api.persistence.index.search.Search;
import com.pb.spectrum.platform.server.config.api.archive.ArchiveConfiguration.DeleteOperation;
import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.runtime.api.job.JobProcessState;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityStartedEvent;
import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundle;
import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;
import com.pb.spectrum.platform.server.transaction.api.history.event.CreateHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.types.FlowType;
import com.pb.spectrum.platform.server.transaction.api.job.*;
import com.pb.spectrum.platform.server.transaction.api.report.ReportRegistration;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.transaction.core.HostTestSupport;
import com.pb.spectrum.platform.server.transaction.core.job.impl.JobSnapshot;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;

import org.junit.jupiter.api.Test;
import org.springframework.security.access.AccessDeniedException;

class JobTransactionManagerTest extends HostTestSupport {

    /**
     * Matches index documents whose "type" term is "job"; the listing and counting tests use it.
     */
    private static final Search JOBS = new Search(QueryBuilder.builder().term("type", "job").build());

    private JobTransactionManager jobs() {
        return host.jobTransactionManager;
    }

    private JobStatus job(String id) throws Exception {
        return jobs().getJob(id);
    }

    /**
     * The registration carries an owner, name, format, completion time and body. Passing a null
     * config makes registration fail, as failedReportRegistrationBecomesComment relies on.
     */
    private static JobReport report(String name, ReportConfiguration config) {
        ReportRegistration r = new ReportRegistration();
        r.setOwner("admin");
        r.setName(name);
        r.setOutputFormat("pdf");
        r.setCompleted(new Date());
        r.setReportBytes("body".getBytes());
        return new JobReport(r, config);
    }

    /**
     * Writes "data of <id>" to a file in workDir and maps the single key "data" to that file's
     * URL. getResourceBundleLocation is later queried with that key.
     */
    private ResourceBundle bundle(String id, String type) throws Exception {
        File f = new File(workDir, id + ".txt");
        Files.writeString(f.toPath(), "data of " + id);
        ResourceBundle b = new ResourceBundle();
        b.setId(id);
        b.setName("B");
        b.setType(type);
        b.setUrlMap(new HashMap<>(Map.of("data", f.toURI().toURL().toString())));
        return b;
    }

    /**
     * Looks the JobSnapshot up in the index directly, so the snapshot's presence can be checked
     * even after the job's history is gone.
     */
    private boolean snapshot(String id) {
        return host.indexManager.find(JobSnapshot.class, id) != null;
    }

    /** createJob numbers jobs in sequence and stores the history item, dataflow snapshot and ACE. */
    @Test
    void createJobStoresItemSnapshotAndAce() throws Exception {
        int first = createJob("j1", "Flow");
        // Job numbers are consecutive: if j1 gets n, then j2 gets n + 1.
        assertEquals(first + 1, createJob("j2", "Other"));
        JobStatus j = job("j1");
        assertEquals(List.of("j1", first, "Flow", "admin", "ready"),
                List.of(j.getId(), j.getNum(), j.getName(), j.getUser(), j.getStatus()));
        assertEquals("Flow", jobs().getJobSnapshot("j1").getName());
        // The ACE is keyed by the job's name ("Flow"), not by its id.
        assertTrue(host.aclConfigurationProvider.hasPermission("Flow", "Platform.Job Status", 9));
        assertNull(job("nope"));
        assertNull(jobs().getJobSnapshot("nope"));
    }

    /** Progress, state (each JobProcessState as its FlowState), comments and the parent process flow are stored. */
    @Test
    void progressStatusCommentAndProcessFlow() throws Exception {
        createJob("j1", "Flow");
        jobs().updateJobProgress("j1", 8, 1, 2);
        JobStatus j = job("j1");
        // Processed is the sum of the other three counters: 8 + 1 + 2 = 11.
        assertEquals(List.of(11L, 8L, 1L, 2L), List.of(j.getRecordsProcessed(), j.getRecordsSucceeded(),
                j.getRecordsFailed(), j.getRecordsMalformed()));
        // Each state is stored as its lower-case name. Each call also passes the state's name as a
        // comment, which is what the comment count below depends on.
        for (JobProcessState s : JobProcessState.values()) {
            assertEquals(s.name().toLowerCase(), jobs().updateJobStatus("j1", s, List.of(s.name())).getStatus());
            assertEquals(s.name().toLowerCase(), job("j1").getStatus());
        }
        // A null comment list adds no comment. The final count is therefore one per
        // JobProcessState plus the single "note".
        JobStatus done = jobs().updateJobStatus("j1", JobProcessState.SUCCEEDED, null);
        assertNotNull(done.getFinished());
        jobs().addComment("j1", "note");
        jobs().addProcessFlow("j1", "pf-1");
        j = job("j1");
        assertEquals("note", j.getComments().get(j.getComments().size() - 1));
        assertEquals(JobProcessState.values().length + 1, j.getComments().size());
        assertEquals("pf-1", j.getParentId());
    }

    /** A report that fails to register does not fail the call: its message becomes a job comment. */
    @Test
    void failedReportRegistrationBecomesComment() throws Exception {
        createJob("j1", "Flow");
        JobReport failing = report("Broken", null);
        jobs().registerJobReport("j1", failing);
        // The source "Job" + id is set on the registration even though the registration then
        // fails.
        assertEquals("Jobj1", failing.getReportRegistration().getSource());
        // The failure message becomes the job's only comment, and no report is attached.
        assertEquals(List.of("Cannot register with null ReportConfiguration"), job("j1").getComments());
        assertTrue(job("j1").getReports().isEmpty());
    }

    /** Bundles are stored and located, listed by type and loaded with jobs on request; listings keep permitted jobs. */
    @Test
    void resourceBundlesAndListings() throws Exception {
        createJob("j1", "Flow");
        createJob("j2", "Other");
        // j3 exists only as a history item and has no ACE from createJob. The listing omits it,
        // but getTotal still counts it.
        host.historyTransactionManager.handleHistoryEvent(new CreateHistoryEvent("j3", FlowType.JOB, "Hidden", "agent-1"));
        jobs().registerResourceBundles("j1", Set.of(bundle("b1", "geo")));
        jobs().registerResourceBundles("j2", Set.of(bundle("b2", "geo"), bundle("b3", "map")));
        URL location = jobs().getResourceBundleLocation("b1", "data");
        assertEquals("data of b1", Files.readString(new File(location.toURI()).toPath()));
        // The returned location lies in workDir/resources, not at the file the bundle was built
        // from.
        assertEquals(new File(workDir, "resources").getCanonicalFile(), new File(location.toURI()).getParentFile().getCanonicalFile());
        // An unknown bundle id and an unknown URL key both raise IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> jobs().getResourceBundleLocation("nope", "data"));
        assertThrows(IllegalArgumentException.class, () -> jobs().getResourceBundleLocation("b1", "nope"));
        assertEquals(Set.of("j1", "j2"), new HashSet<>(jobs().listJobsWithBundleType("geo")));
        assertEquals(Set.of("j2"), new HashSet<>(jobs().listJobsWithBundleType("map")));
        // With true, each job comes back with its bundles (1 for j1 and 2 for j2); with false,
        // every bundle list is empty.
        List<JobStatus> listed = jobs().listJobs(JOBS, true);
        assertEquals(List.of("j1", "j2"), List.of(listed.get(0).getId(), listed.get(1).getId()));
        assertEquals(List.of(1, 2), List.of(listed.get(0).getResourceBundles().size(), listed.get(1).getResourceBundles().size()));
        assertEquals("b1", listed.get(0).getResourceBundles().get(0).getId());
        assertTrue(jobs().listJobs(JOBS, false).stream().allMatch(j -> j.getResourceBundles().isEmpty()));
        // The count is 3 because j3 is included here, though the listing above returned only j1
        // and j2.
        assertEquals(3, jobs().getTotal(JOBS));
    }

    /** removeJob removes history, reports, bundles and snapshot; without DELETE it is denied and keeps all. */
    @Test
    void removeJob() throws Exception {
        createJob("j1", "Flow");
        jobs().registerJobReport("j1", report("Summary", new ReportConfiguration()));
        jobs().registerResourceBundles("j1", Set.of(bundle("b1", "geo")));
        File stored = new File(jobs().getResourceBundleLocation("b1", "data").toURI());
        // Without the ACE, removal is denied and the snapshot stays in place. Restoring the ACE
        // then lets the same call succeed.
        host.aclConfigurationProvider.deleteAce("Platform.Job Status", "Flow");
        assertThrows(AccessDeniedException.class, () -> jobs().removeJob("j1"));
        assertTrue(snapshot("j1"));
        host.aclConfigurationProvider.createAce("Platform.Job Status", "Flow");
        jobs().removeJob("j1");
        assertNull(job("j1"));
        assertTrue(host.reportTransactionManager.getReports("j1").isEmpty());
        assertTrue(jobs().listJobsWithBundleType("geo").isEmpty());
        // The copied bundle file is deleted from disk along with the bundle's index entry.
        assertFalse(stored.exists());
        assertFalse(snapshot("j1"));
    }

    /** ALL removes the job's data and frees its activity in the parent process flow; SNAPSHOT_ONLY removes the snapshot alone. */
    @Test
    void removeJobWithoutLock() throws Exception {
        // Sets up process flow "pf" with a running activity a1 that is linked to job j1.
        // activityType() therefore reads "Job" until that link is freed.
        host.processFlowTransactionManager.createProcessFlow("pf", "Pf", "agent-1", new ProcessFlowVersionDefinition("Pf", "<p/>"));
        host.processFlowTransactionManager.activityStateChanged(new ActivityStartedEvent("pf", "a1", "RUNNING", new Date(), "Run", null));
        host.processFlowTransactionManager.addJobActivityStatus("pf", "a1", "j1");
        createJob("j1", "Flow");
        jobs().registerJobReport("j1", report("R1", new ReportConfiguration()));
        jobs().registerResourceBundles("j1", Set.of(bundle("b1", "geo")));
        JobStatus j1 = job("j1");
        // Sets the parent id on the local JobStatus, so removeJobWithoutLock knows which process
        // flow's activity to free.
        j1.setParentId("pf");
        // SNAPSHOT_ONLY drops only the snapshot. The history item, report, bundle and activity
        // link all remain.
        jobs().removeJobWithoutLock(j1, DeleteOperation.SNAPSHOT_ONLY);
        assertFalse(snapshot("j1"));
        assertNotNull(job("j1"));
        assertEquals(1, host.reportTransactionManager.getReports("j1").size());
        assertEquals(Set.of("j1"), new HashSet<>(jobs().listJobsWithBundleType("geo")));
        assertEquals("Job", activityType());
        // j2 is created so the ALL removal can be shown to leave other jobs and their snapshots
        // untouched.
        createJob("j2", "Flow");
        jobs().removeJobWithoutLock(j1, DeleteOperation.ALL);
        assertNull(host.indexManager.find(ExecutionHistoryItem.class, "j1"));
        assertTrue(host.reportTransactionManager.getReports("j1").isEmpty());
        assertTrue(jobs().listJobsWithBundleType("geo").isEmpty());
        assertNull(activityType());
        assertNotNull(job("j2"));
        assertTrue(snapshot("j2"));
    }

    /**
     * Reads the type of the first activity of "pf", which is the a1 created in
     * removeJobWithoutLock.
     */
    private String activityType() throws Exception {
        return host.processFlowTransactionManager.getProcessFlowStatus("pf").getActivitiesStatus().get(0).getActivityType();
    }
}
