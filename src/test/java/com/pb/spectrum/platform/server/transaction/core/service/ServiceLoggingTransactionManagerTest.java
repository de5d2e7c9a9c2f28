/*
 * Checks how the service logging manager turns service response rows into per-day counts of
 * successes, failures and errors, and how it lists and clears those counts. Events go in through
 * handleEvent or log, singly or as a list. Each row is counted under today's date, the request's
 * account, the service and the row's ProcessedBy. Helpers read the counts back either merged per
 * account and service or per full key, as short strings compared with expected values.
 */
package com.pb.spectrum.platform.server.transaction.core.service;

import static org.junit.jupiter.api.Assertions.*;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.api.monitors.service.LogEvent;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;
import com.pb.spectrum.platform.server.transaction.api.service.ServiceHistory;
import com.pb.spectrum.platform.server.transaction.api.service.ServiceHistorySummary;
import com.pb.spectrum.platform.server.transaction.api.service.ServiceHistorySummaryKey;
import com.pb.spectrum.platform.server.transaction.core.HostTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class ServiceLoggingTransactionManagerTest extends HostTestSupport {

    /**
     * A null argument leaves the field out of the row rather than storing a null value.
     */
    private static DataMap row(String processedBy, String status) {
        DataMap m = new DataMap();
        if (processedBy != null) m.put("ProcessedBy", processedBy);
        if (status != null) m.put("Status", status);
        return m;
    }

    /**
     * A null account gives a request with no account.id parameter, and the tests expect such rows
     * under an empty account id.
     */
    private static LogEvent event(String account, String service, DataMap... rows) {
        return new LogEvent(new ServiceRequest(service, account == null ? Map.of() : Map.of("account.id", account)),
                new ServiceResponse(Arrays.asList(rows)));
    }

    /** Taken once, before anything is logged, so that a run crossing midnight keeps one "today". */
    private final Calendar today = Calendar.getInstance();

    /** Today at the given hour, or a day off when days is not 0. */
    private Date day(int days, int hour) {
        // Cloning keeps the shared today unchanged between calls. Hour 23 becomes 23:59, so day(0,
        // 23) is today at 23:59:00.000.
        Calendar c = (Calendar) today.clone();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, hour == 23 ? 59 : 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Each merged entry becomes account/service followed by its success, failure and error counts,
     * joined with "; ", so an empty range gives the empty string.
     */
    private String history(Date from, Date to) {
        List<String> out = new ArrayList<>();
        for (Object o : host.serviceLoggingTransactionManager.listServiceHistory(from, to)) {
            ServiceHistory h = (ServiceHistory) o;
            out.add(h.getAccountId() + "/" + h.getService() + " " + h.getSuccessCount() + "," + h.getFailureCount()
                    + "," + h.getErrorCount());
        }
        return String.join("; ", out);
    }

    private Map<String, String> summaries(Date from, Date to) {
        Map<String, String> out = new TreeMap<>();
        for (ServiceHistorySummary s : host.serviceLoggingTransactionManager.listServiceHistorySummary(from, to)) {
            ServiceHistorySummaryKey k = s.getKey();
            // Every summary must carry today at midnight, whatever time the event was logged.
            assertEquals(day(0, 0), k.getRequestDate());
            out.put(k.getAccountId() + "/" + k.getService() + "/" + k.getProcessedBy(),
                    s.getSuccessCount() + "," + s.getFailureCount() + "," + s.getErrorCount());
        }
        return out;
    }

    /** A response's rows are counted by ProcessedBy and Status initial into today's summaries. */
    @Test
    void responseRowsAreCountedIntoTodaysSummaries() {
        // Geo has S, S and F, giving 2,1,0. Router has E plus a null and an empty status, both
        // counted as success, giving 2,0,1. The lowercase s row without ProcessedBy is one success
        // under an empty processor. Together these total 5,1,1.
        host.serviceLoggingTransactionManager.handleEvent(event("acme", "Geocode", row("Geo", "S"), row("Geo", "S"),
                row("Geo", "F"), row("Router", "E"), row("Router", null), row("Router", ""), row(null, "s")));
        assertEquals("acme/Geocode 5,1,1", history(day(0, 12), day(0, 12)));
        // The range runs from 23:59 back to 12:00 of the same day and still finds today's rows.
        assertEquals(Map.of("acme/Geocode/Geo", "2,1,0", "acme/Geocode/Router", "2,0,1", "acme/Geocode/", "1,0,0"),
                summaries(day(0, 23), day(0, 12)));
    }

    /** Later events add to the stored row; case is ignored; errors, missing responses and other objects count nothing. */
    @Test
    void eventsAddToStoredCountsAndOthersCountNothing() {
        // Counts add up across calls: S and success give 2, failed gives 1 and error gives 1, so
        // 2,1,1. The response carrying "boom", the null response, the plain string and both null
        // arguments add nothing and throw nothing.
        host.serviceLoggingTransactionManager.log(event("acme", "Geocode", row("Geo", "S")));
        host.serviceLoggingTransactionManager.log(Arrays.asList(event("acme", "Geocode", row("Geo", "failed")),
                event("acme", "Geocode", row("Geo", "error"), row("Geo", "success"))));
        host.serviceLoggingTransactionManager.handleEvent(
                new LogEvent(new ServiceRequest("Geocode", Map.of("account.id", "acme")), new ServiceResponse(List.of(row("Geo", "S")), "boom")));
        host.serviceLoggingTransactionManager.log(new LogEvent(new ServiceRequest("Geocode", Map.of()), null));
        host.serviceLoggingTransactionManager.handleEvent("not an event");
        host.serviceLoggingTransactionManager.log((LogEvent) null);
        host.serviceLoggingTransactionManager.log((List<LogEvent>) null);
        assertEquals(Map.of("acme/Geocode/Geo", "2,1,1"), summaries(day(0, 0), day(0, 23)));
    }

    /** Rows of a range merge by account and service, in order; days outside the range are left out. */
    @Test
    void historyMergesByAccountAndServiceSorted() {
        host.serviceLoggingTransactionManager.log(Arrays.asList(event("beta", "Geocode", row("A", "S")),
                event("acme", "Route", row("A", "F")), event("acme", "Geocode", row("A", "S"), row("B", "S")),
                event(null, "Geocode", row("A", "E"))));
        // Logged out of order, the entries come back sorted by account and then service, with the
        // empty account first. acme/Geocode merges processors A and B into 2 successes.
        assertEquals("/Geocode 0,0,1; acme/Geocode 2,0,0; acme/Route 0,1,0; beta/Geocode 1,0,0",
                history(day(-3, 12), day(2, 12)));
        // A range that ends yesterday at 23:59 or starts tomorrow at midnight leaves out today's
        // rows.
        assertEquals("", history(day(-3, 12), day(-1, 23)));
        assertEquals("", history(day(1, 0), day(2, 12)));
    }

    /** clear(date) removes the rows of that day, whatever its time; clear(key) removes the one row. */
    @Test
    void clearByDayAndByKey() {
        host.serviceLoggingTransactionManager.log(event("acme", "Geocode", row("A", "S"), row("B", "F")));
        host.serviceLoggingTransactionManager.log(event("beta", "Geocode", row("A", "S")));
        // The key's time is 23:59, yet today's acme/Geocode/A row is expected to go, leaving the
        // other two.
        host.serviceLoggingTransactionManager.clear(new ServiceHistorySummaryKey("Geocode", "acme", "A", day(0, 23)));
        assertEquals(Map.of("acme/Geocode/B", "0,1,0", "beta/Geocode/A", "1,0,0"), summaries(day(0, 0), day(0, 0)));
        // Clearing yesterday leaves today's two rows; clearing today at 23:59 then removes both.
        host.serviceLoggingTransactionManager.clear(day(-1, 12));
        assertEquals(2, summaries(day(0, 12), day(0, 12)).size());
        host.serviceLoggingTransactionManager.clear(day(0, 23));
        assertEquals(Map.of(), summaries(day(-1, 0), day(1, 0)));
    }
}
