/*
 * Checks that SelectableAuditDBAccess forwards calls to a persister chosen by name from a map. The
 * test uses dynamic proxies that log each call under their own name and answer with fixed values
 * chosen by return type. The recorded list then shows which persister each call reached, with
 * which arguments and in what order. initialize() runs after the name and map are set, and the
 * test runs it again after changing the name to reselect. A separate test checks the host's wired
 * instance against its real persister.
 */
package com.pb.spectrum.platform.server.transaction.core.audit;

import static org.junit.jupiter.api.Assertions.*;

import com.pb.spectrum.api.audit.query.FilterParameters;
import com.pb.spectrum.api.audit.query.OrderParameters;
import com.pb.spectrum.api.audit.query.SearchParameters;
import com.pb.spectrum.platform.server.common.audit.model.AuditDBAccess;
import com.pb.spectrum.platform.server.common.audit.model.AuditLog;
import com.pb.spectrum.platform.server.transaction.core.HostTestSupport;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SelectableAuditDBAccessTest extends HostTestSupport {

    /**
     * This is a shared log across all recorders, in call order. Each entry begins with the name of
     * the recorder that received the call.
     */
    private final List<List<Object>> calls = new ArrayList<>();
    /**
     * The fixed answers are compared with assertSame, so the test proves the very same object is
     * handed back.
     */
    private final List<String> listResult = List.of("listed");
    private final Map<String, Object> mapResult = Map.of("mapped", 1);

    /** A persister that records each call as [its name, method, arguments...] and answers by return type. */
    private AuditDBAccess recorder(String name) {
        // Results are keyed by the method's declared return type: count methods get 5L, List and
        // Map methods get the fixed objects. Any other return type, such as void for persist and
        // purge, finds no key and gets null.
        Map<Class<?>, Object> results = Map.of(long.class, 5L, List.class, listResult, Map.class, mapResult);
        return (AuditDBAccess) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AuditDBAccess.class},
                (proxy, method, args) -> {
                    List<Object> call = new ArrayList<>(List.of(name, method.getName()));
                    // Arguments are appended in order, so each expected list below mirrors that
                    // call's parameters.
                    call.addAll(Arrays.asList(args));
                    calls.add(call);
                    return results.get(method.getReturnType());
                });
    }

    /** The host's audit access passes a log on to the default persister it was wired with. */
    @Test
    void hostAuditReachesItsPersister() {
        host.auditDBAccess.persist(new AuditLog("ann", "Platform", "Create", "Job", "j", new Date()));
        // After one persist, both the persister and the access report a count of 1 for a null
        // filter.
        assertEquals(1, host.auditPersister.count(null));
        assertEquals(1, host.auditDBAccess.count(null));
    }

    /** initialize() picks the named persister, or the default persister for a name it lacks; each call passes on unchanged. */
    @Test
    void everyCallReachesTheChosenPersisterOrTheFallback() throws Exception {
        SelectableAuditDBAccess audit = new SelectableAuditDBAccess();
        audit.setAvailablePersisters(Map.of("neo4j", recorder("neo4j"), "other", recorder("other")));
        audit.setPersisterName("other");
        // initialize() reads the name just set, so every call below should reach "other".
        audit.initialize();
        FilterParameters f = new FilterParameters();
        SearchParameters s = new SearchParameters("user");
        OrderParameters o = new OrderParameters();
        AuditLog log = new AuditLog("ann", "Platform", "Create", "Job", "j", new Date());
        List<AuditLog> logs = List.of(log);

        assertEquals(5L, audit.count(f));
        assertEquals(5L, audit.count(s, f));
        assertSame(mapResult, audit.distinctWithCounts(f));
        assertSame(mapResult, audit.selectDistinctWithCounts(s, f));
        assertEquals(5L, audit.countDistinct(s, f));
        assertSame(listResult, audit.selectDistinct(s, f));
        assertSame(listResult, audit.select(s, f, o, 3, 20));
        audit.persist(log);
        audit.persist(logs);
        audit.purge(f);
        // The exact list proves each call reached only "other", once each and in order, with the
        // same argument objects, including the paging values 3 and 20.
        assertEquals(List.of(List.of("other", "count", f), List.of("other", "count", s, f),
                List.of("other", "distinctWithCounts", f), List.of("other", "selectDistinctWithCounts", s, f),
                List.of("other", "countDistinct", s, f), List.of("other", "selectDistinct", s, f),
                List.of("other", "select", s, f, o, 3, 20), List.of("other", "persist", log),
                List.of("other", "persist", logs), List.of("other", "purge", f)), calls);

        calls.clear();
        // A name absent from the map makes initialize() fall back. The test expects the fallback
        // to be the "neo4j" entry.
        audit.setPersisterName("missing");
        audit.initialize();
        audit.purge(f);
        assertEquals(List.of(List.of("neo4j", "purge", f)), calls);
    }
}
