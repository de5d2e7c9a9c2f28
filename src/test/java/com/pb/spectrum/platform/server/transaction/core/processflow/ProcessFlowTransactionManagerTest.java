/*
 * Exercises the process flow transaction manager on the HostTestSupport host, with flows created
 * from a one-activity XML definition. Flow and activity events are fed in and read back through
 * getProcessFlowStatus, and unsupported event types are shown to raise. Other tests cover lookup,
 * listing and counting with a flow that exists only in history. They also cover comments and
 * job-linked activities, permission-checked removal, and cleanup of a runtime's unfinished flows.
 */
package com.pb.spectrum.platform.server.transaction.core.processflow;

import static org.junit.jupiter.api.Assertions.*;

import com.pb.spectrum.api.persistence.index.search.QueryBuilder;
import com.pb.spectrum.api.persistence.index.search.Search;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.*;
import com.pb.spectrum.platform.server.transaction.api.history.event.CreateHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.types.FlowType;
import com.pb.spectrum.platform.server.transaction.api.processflow.*;
import com.pb.spectrum.platform.server.transaction.core.HostTestSupport;
import com.pb.spectrum.platform.server.transaction.core.processflow.impl.ProcessFlowTransactionManagerImpl;

import java.util.*;

import org.junit.jupiter.api.Test;
import org.springframework.security.access.AccessDeniedException;

class ProcessFlowTransactionManagerTest extends HostTestSupport {

    private ProcessFlowTransactionManagerImpl flows() {
        return host.processFlowTransactionManager;
    }

    /**
     * Each flow is created for runtime "agent-1", which is the runtime that cleanupProcessFlows
     * targets later.
     */
    private void create(String id, String name) throws Exception {
        String xml = "<processflow name=\"" + name + "\"><activity id=\"a1\"/></processflow>";
        flows().createProcessFlow(id, name, "agent-1", host.processFlowConfigurationProvider.parseDataflowXML(xml.getBytes()));
    }

    private ProcessFlowStatus status(String id) throws Exception {
        return flows().getProcessFlowStatus(id);
    }

    /**
     * Every started activity gets the start time Date(100), the label "Run " plus the activity id,
     * and the state "RUNNING".
     */
    private void start(String id, String activityId) throws Exception {
        flows().activityStateChanged(new ActivityStartedEvent(id, activityId, "RUNNING", new Date(100), "Run " + activityId, "parent"));
    }

    /** createProcessFlow stores the status, the definition snapshot and the ACE. */
    @Test
    void createProcessFlowAndSnapshot() throws Exception {
        create("p1", "Pf");
        assertEquals("Pf", flows().getSnapshot("p1").getName());
        assertNull(flows().getSnapshot("nope"));
        ProcessFlowStatus s = status("p1");
        // The status reports the flow's name ("Pf") as its process flow id, not the id "p1".
        assertEquals(List.of("Pf", "admin", "ready"), List.of(s.getProcessFlowId(), s.getStartedBy(), s.getState()));
        assertTrue(host.aclConfigurationProvider.hasPermission("Pf", "Platform.ProcessFlow Status", 9));
    }

    /** Started sets state and start; stopped adds its trimmed message; completed adds none; another event type raises. */
    @Test
    void processFlowStateChanged() throws Exception {
        create("p1", "Pf");
        create("p2", "Pf");
        create("p3", "Pf");
        flows().processFlowStateChanged(new ProcessFlowStartedEvent("p1", "RUNNING", new Date(1000)));
        assertEquals("running", status("p1").getState());
        assertEquals(new Date(1000), status("p1").getStarted());
        // The stop message "  by user \n" is stored trimmed as "by user". A null message, as for
        // p3, adds no comment.
        flows().processFlowStateChanged(new ProcessFlowStoppedEvent("p1", "STOPPED", new Date(2000), "  by user \n"));
        flows().processFlowStateChanged(new ProcessFlowStoppedEvent("p3", "STOPPED", new Date(2000), null));
        flows().processFlowStateChanged(new ProcessFlowCompletedEvent("p2", "SUCCEEDED", new Date(3000)));
        ProcessFlowStatus s = status("p1");
        assertEquals(List.of("stopped", new Date(2000), List.of("by user")), List.of(s.getState(), s.getFinished(), s.getComments()));
        assertEquals(List.of(), status("p3").getComments());
        s = status("p2");
        assertEquals(List.of("succeeded", new Date(3000), List.of()), List.of(s.getState(), s.getFinished(), s.getComments()));
        // An anonymous event subclass is neither started, stopped nor completed, so it raises. p2
        // keeps its "succeeded" state.
        assertThrows(IllegalArgumentException.class, () -> flows().processFlowStateChanged(new ProcessFlowEvent("p2", "FAILED", new Date()) { }));
        assertEquals("succeeded", status("p2").getState());
    }

    /** Started adds an activity status; completed updates it; another event type raises. */
    @Test
    void activityStateChanged() throws Exception {
        create("p1", "Pf");
        start("p1", "a1");
        ActivityStatus a = status("p1").getActivitiesStatus().get(0);
        // The started event's state is kept as given, "RUNNING".
        assertEquals(List.of("p1", "a1", "Run a1", "RUNNING", new Date(100)),
                List.of(a.getProcessId(), a.getActivityId(), a.getLabel(), a.getState(), a.getStarted()));
        // The completed event's state is stored in lower case as "failed", and the int return code
        // 3 reads back as 3L.
        flows().activityStateChanged(new ActivityCompletedEvent("p1", "a1", "FAILED", new Date(200), 3, "exit 3"));
        a = status("p1").getActivitiesStatus().get(0);
        assertEquals(List.of("failed", new Date(200), 3L, "exit 3"), List.of(a.getState(), a.getFinished(), a.getReturnCode(), a.getComment()));
        assertThrows(IllegalArgumentException.class, () -> flows().activityStateChanged(new ActivityEvent("p1", "a1", "FAILED", new Date()) { }));
    }

    /** A missing or unreadable status raises; the listing keeps readable flows in order; the count takes all. */
    @Test
    void statusLookupListAndCount() throws Exception {
        create("p1", "PfA");
        create("p2", "PfB");
        // p3 exists only as a history item. Its status lookup raises just as the missing id does,
        // but the count still includes it.
        host.historyTransactionManager.handleHistoryEvent(new CreateHistoryEvent("p3", FlowType.PROCESS_FLOW, "Hidden", "agent-1"));
        createJob("j1", "Flow");
        assertThrows(ProcessFlowTransactionException.class, () -> status("missing"));
        assertThrows(ProcessFlowTransactionException.class, () -> status("p3"));
        // The "processflow" type term keeps job j1 out of both the listing and the count.
        Search search = new Search(QueryBuilder.builder().term("type", "processflow").build());
        List<String> names = new ArrayList<>();
        flows().listProcessFlowStatus(search).forEach(s -> names.add(s.getProcessFlowId()));
        assertEquals(List.of("PfA", "PfB"), names);
        // The count is 3 (p1, p2 and p3), while the listing above held only the two readable
        // flows.
        assertEquals(3, flows().getProcessFlowStatusCount(search));
    }

    /** Comments are added; a job activity takes the job's type and status id and loses its type on removal. */
    @Test
    void commentAndJobActivityStatus() throws Exception {
        create("p1", "Pf");
        flows().addComment("p1", "hello");
        start("p1", "a1");
        start("p1", "a2");
        // Only a2 is linked to the job, so a1's activity type stays null.
        flows().addJobActivityStatus("p1", "a2", "job-7");
        ProcessFlowStatus s = status("p1");
        assertEquals(List.of("hello"), s.getComments());
        List<ActivityStatus> acts = s.getActivitiesStatus();
        assertEquals(Arrays.asList(null, "Job", "job-7"),
                Arrays.asList(acts.get(0).getActivityType(), acts.get(1).getActivityType(), acts.get(1).getActivityStatusId()));
        // Removal is by job id, and it clears the type of the activity that job was linked to.
        flows().removeJobActivityStatus("p1", "job-7");
        assertNull(status("p1").getActivitiesStatus().get(1).getActivityType());
    }

    /** Removal needs DELETE on the flow's status; it drops status and snapshot. */
    @Test
    void removeProcessFlowStatus() throws Exception {
        create("p1", "Pf");
        // Without the ACE, removal is denied and the snapshot is kept; after the ACE is restored,
        // both the status and the snapshot go.
        host.aclConfigurationProvider.deleteAce("Platform.ProcessFlow Status", "Pf");
        assertThrows(AccessDeniedException.class, () -> flows().removeProcessFlowStatus("p1"));
        assertNotNull(flows().getSnapshot("p1"));
        host.aclConfigurationProvider.createAce("Platform.ProcessFlow Status", "Pf");
        flows().removeProcessFlowStatus("p1");
        assertThrows(ProcessFlowTransactionException.class, () -> status("p1"));
        assertNull(flows().getSnapshot("p1"));
    }

    /** cleanupProcessFlows fails the unfinished flows of that runtime and leaves its jobs. */
    @Test
    void cleanupProcessFlows() throws Exception {
        create("p1", "Pf");
        createJob("j1", "Flow");
        // The unfinished flow p1 becomes "failed", while job j1 keeps its "ready" status.
        flows().cleanupProcessFlows("agent-1");
        assertEquals("failed", status("p1").getState());
        assertEquals("ready", host.jobTransactionManager.getJob("j1").getStatus());
    }
}
