// Stand-in for the platform's audit database: an in-memory AuditDBAccess.
package com.pb.spectrum.platform.server.common.audit.model;

import com.pb.spectrum.api.audit.query.FilterParameters;
import com.pb.spectrum.api.audit.query.LogEntry;
import com.pb.spectrum.api.audit.query.OrderParameters;
import com.pb.spectrum.api.audit.query.SearchParameters;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Keeps persisted audit logs in a list, in the order they came, and answers every query from it.
 * A filter selects the logs of its module (a null filter or module selects all); a search field
 * is one of user, module, event, objectType and objectId, and a query over it looks only at logs
 * where that field has a value. Values are listed in the order first seen.
 */
public class InMemoryAuditDBAccess implements AuditDBAccess {
    private static final String[] FIELDS = { "user", "module", "event", "objectType", "objectId" };

    private final List<AuditLog> logs = new ArrayList<>();

    @Override
    public synchronized long count(FilterParameters fParams) {
        return matching(null, fParams).size();
    }

    @Override
    public synchronized long count(SearchParameters sParams, FilterParameters fParams) {
        return matching(sParams.getField(), fParams).size();
    }

    @Override
    public synchronized Map<String, Map<String, Integer>> distinctWithCounts(FilterParameters fParams) {
        Map<String, Map<String, Integer>> result = new LinkedHashMap<>();
        for (String field : FIELDS) {
            result.put(field, valueCounts(field, fParams));
        }
        return result;
    }

    @Override
    public synchronized Map<String, Integer> selectDistinctWithCounts(SearchParameters sParams, FilterParameters fParams) {
        return valueCounts(sParams.getField(), fParams);
    }

    @Override
    public synchronized long countDistinct(SearchParameters sParams, FilterParameters fParams) {
        return selectDistinct(sParams, fParams).size();
    }

    @Override
    public synchronized List<String> selectDistinct(SearchParameters sParams, FilterParameters fParams) {
        String field = sParams.getField();
        return new ArrayList<>(matching(field, fParams).stream().map(log -> value(log, field))
                .collect(Collectors.toCollection(LinkedHashSet::new)));
    }

    /**
     * Sorted by time as the order asks (as stored when there is no order); a null search selects
     * by the filter alone.
     */
    @Override
    public synchronized List<LogEntry> select(SearchParameters sParams, FilterParameters fParams,
            OrderParameters oParams, int pageIndex, int pageSize) {
        List<AuditLog> selected = matching(sParams != null ? sParams.getField() : null, fParams);
        if (oParams != null) {
            Comparator<AuditLog> byTime = Comparator.comparing(AuditLog::getTime);
            selected.sort(oParams.isAscending() ? byTime : byTime.reversed());
        }
        int from = Math.min(pageIndex * pageSize, selected.size());
        int to = Math.min(from + pageSize, selected.size());
        return selected.subList(from, to).stream().map(log -> new LogEntry(log.getUser(), log.getModule(),
                log.getEvent(), log.getObjectType(), log.getObjectId(), log.getTime())).collect(Collectors.toList());
    }

    @Override
    public synchronized void persist(AuditLog log) {
        logs.add(log);
    }

    @Override
    public synchronized void persist(List<AuditLog> auditLogs) {
        logs.addAll(auditLogs);
    }

    @Override
    public synchronized void purge(FilterParameters fParams) {
        logs.removeIf(log -> selects(fParams, log));
    }

    /**
     * The logs the filter selects that have a value in the given field (any log when it is null).
     */
    private List<AuditLog> matching(String field, FilterParameters fParams) {
        return logs.stream().filter(log -> selects(fParams, log) && (field == null || value(log, field) != null))
                .collect(Collectors.toList());
    }

    private static boolean selects(FilterParameters fParams, AuditLog log) {
        return fParams == null || fParams.getModule() == null || fParams.getModule().equals(log.getModule());
    }

    private Map<String, Integer> valueCounts(String field, FilterParameters fParams) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        matching(field, fParams).forEach(log -> counts.merge(value(log, field), 1, Integer::sum));
        return counts;
    }

    private static String value(AuditLog log, String field) {
        switch (field) {
            case "user":
                return log.getUser();
            case "module":
                return log.getModule();
            case "event":
                return log.getEvent();
            case "objectType":
                return log.getObjectType();
            case "objectId":
                return log.getObjectId();
            default:
                throw new IllegalArgumentException("Unknown audit log field: " + field);
        }
    }
}
