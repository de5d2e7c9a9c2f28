package com.pb.spectrum.platform.server.transaction.core.audit;

import static org.junit.jupiter.api.Assertions.*;

import com.pb.spectrum.api.audit.query.FilterParameters;
import com.pb.spectrum.api.audit.query.LogEntry;
import com.pb.spectrum.api.audit.query.OrderParameters;
import com.pb.spectrum.api.audit.query.SearchParameters;
import com.pb.spectrum.platform.server.common.audit.model.AuditDBAccess;
import com.pb.spectrum.platform.server.common.audit.model.AuditLog;
import com.pb.spectrum.platform.server.common.audit.model.InMemoryAuditDBAccess;
import com.pb.spectrum.platform.server.transaction.core.HostTestSupport;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SelectableAuditDBAccessTest extends HostTestSupport {

    private static AuditLog log(String user, String module, long time) {
        return new AuditLog(user, module, "Create", "Job", "j", new Date(time));
    }

    private static FilterParameters module(String module) {
        FilterParameters f = new FilterParameters();
        f.setModule(module);
        return f;
    }

    /** Job 6: every call of the host's audit access reaches the "neo4j" persister it was wired with. */
    @Test
    void callsReachTheChosenPersister() throws Exception {
        SelectableAuditDBAccess audit = host.auditDBAccess;
        SearchParameters users = new SearchParameters("user");
        audit.persist(log("ann", "Platform", 2));
        audit.persist(Arrays.asList(log("bob", "Platform", 1), log("ann", "Other", 3)));
        assertEquals(3, host.auditPersister.count(null));

        assertEquals(2, audit.count(module("Platform")));
        assertEquals(3, audit.count(users, null));
        assertEquals(List.of("ann", "bob"), audit.selectDistinct(users, null));
        assertEquals(2, audit.countDistinct(users, module("Platform")));
        assertEquals(Map.of("ann", 2, "bob", 1), audit.selectDistinctWithCounts(users, null));
        assertEquals(Map.of("Platform", 2, "Other", 1), audit.distinctWithCounts(null).get("module"));
        OrderParameters ascending = new OrderParameters();
        ascending.setAscending(true);
        List<LogEntry> page = audit.select(users, null, ascending, 0, 2);
        assertEquals(List.of("bob", "ann"), page.stream().map(LogEntry::getUser).collect(Collectors.toList()));

        audit.purge(module("Platform"));
        assertEquals(1, host.auditPersister.count(null));
    }

    /** initialize() picks the named persister and falls back to "neo4j" for a name it lacks. */
    @Test
    void initializePicksNamedPersisterOrFallsBack() {
        InMemoryAuditDBAccess other = new InMemoryAuditDBAccess();
        Map<String, AuditDBAccess> persisters = Map.of("neo4j", host.auditPersister, "other", other);
        SelectableAuditDBAccess audit = new SelectableAuditDBAccess();
        audit.setAvailablePersisters(persisters);
        audit.setPersisterName("other");
        audit.initialize();
        audit.persist(log("ann", "Platform", 1));
        assertEquals(1, other.count(null));
        assertEquals(0, host.auditPersister.count(null));

        audit.setPersisterName("missing");
        audit.initialize();
        audit.persist(log("bob", "Platform", 1));
        assertEquals(1, host.auditPersister.count(null));
        assertEquals(1, audit.count(null));
    }
}
