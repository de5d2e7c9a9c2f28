// Stand-in for the platform's audit log store interface.
package com.pb.spectrum.platform.server.common.audit.model;

import com.pb.spectrum.api.audit.query.FilterParameters;
import com.pb.spectrum.api.audit.query.LogEntry;
import com.pb.spectrum.api.audit.query.OrderParameters;
import com.pb.spectrum.api.audit.query.SearchParameters;

import java.util.List;
import java.util.Map;

/**
 * Stores audit logs and answers queries over them. FilterParameters selects the logs,
 * SearchParameters names the field a query looks at.
 */
public interface AuditDBAccess {
    long count(FilterParameters fParams);

    long count(SearchParameters sParams, FilterParameters fParams) throws Exception;

    /**
     * For every log field, the count of each of its values among the selected logs.
     */
    Map<String, Map<String, Integer>> distinctWithCounts(FilterParameters fParams) throws Exception;

    Map<String, Integer> selectDistinctWithCounts(SearchParameters sParams, FilterParameters fParams) throws Exception;

    long countDistinct(SearchParameters sParams, FilterParameters fParams) throws Exception;

    List<String> selectDistinct(SearchParameters sParams, FilterParameters fParams) throws Exception;

    /**
     * One page of the selected logs; pageIndex counts from 0.
     */
    List<LogEntry> select(SearchParameters sParams, FilterParameters fParams, OrderParameters oParams, int pageIndex,
            int pageSize) throws Exception;

    void persist(AuditLog log);

    void persist(List<AuditLog> auditLogs);

    /**
     * Removes the selected logs.
     */
    void purge(FilterParameters fParams);
}
