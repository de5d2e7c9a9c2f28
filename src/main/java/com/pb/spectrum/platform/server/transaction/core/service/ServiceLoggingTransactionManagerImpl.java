/*
 * Keeps daily counters of how many returned records succeeded, failed or errored for each service,
 * and answers queries over them. Log events arrive through handleEvent or either log method.
 * performLog splits a response's data maps by their ProcessedBy value, and persistSummary adds
 * each group's counts to the stored ServiceTransactionSummary for that service, account, component
 * and local day, creating one when none exists. That read, increment and write runs under a lock
 * named after the key, so concurrent events for the same key do not overwrite each other's counts.
 * The listing methods read summaries back by date range, and the clear methods remove them by day
 * or by key.
 */
package com.pb.spectrum.platform.server.transaction.core.service;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.api.persistence.index.IndexManager;
import com.pb.spectrum.api.persistence.index.search.Query;
import com.pb.spectrum.api.persistence.index.search.QueryBuilder;
import com.pb.spectrum.api.persistence.index.search.Range;
import com.pb.spectrum.api.persistence.index.search.RangeBuilder;
import com.pb.spectrum.api.persistence.index.search.Search;
import com.pb.spectrum.api.persistence.index.search.SearchBuilder;
import com.pb.spectrum.api.persistence.lock.LockFactory;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.runtime.api.monitors.service.LogEvent;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGatewayException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;
import com.pb.spectrum.platform.server.transaction.api.service.ServiceHistory;
import com.pb.spectrum.platform.server.transaction.api.service.ServiceHistorySummary;
import com.pb.spectrum.platform.server.transaction.api.service.ServiceHistorySummaryKey;
import com.pb.spectrum.platform.server.transaction.api.service.ServiceLoggingTransactionProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public class ServiceLoggingTransactionManagerImpl implements ServiceLoggingTransactionProvider {

    private static final Logger log = LoggerFactory.getLogger(ServiceLoggingTransactionProvider.class);

    /**
     * Paths into the nested key of ServiceTransactionSummary, matching the fields of its declared
     * index.
     */
    private static final String ACCOUNT_ID_FIELD = "key.accountId";
    private static final String SERVICE_FIELD = "key.service";
    private static final String PROCESSED_BY_FIELD = "key.processedBy";
    private static final String REQUEST_DATE_FIELD = "key.requestDate";
    /**
     * Column names read from each response data map in computeStatistics.
     */
    private static final String STATUS_COLUMN = "Status";
    private static final String PROCESSED_BY_COLUMN = "ProcessedBy";
    private IndexManager indexManager;
    private LockFactory lockFactory;

    public void setIndexManager(IndexManager indexManager) {
        this.indexManager = indexManager;
    }

    public void setLockFactory(LockFactory lockFactory) {
        this.lockFactory = lockFactory;
    }

    @SystemMethod
    public void start() {
        // Registers the summary type with the index manager, which must have been set first.
        indexManager.registerIndex(ServiceTransactionSummary.class);
    }

    /// channel event bus implementation
    public void handleEvent(Object event) {
        // Events of any other type are ignored.
        if (event instanceof LogEvent) {
            log((LogEvent) event);
        }
    }

    /**
     * Interface to log a list of serviceRequest events
     *
     * @param logEvents The list of log events
     */
    public void log(List<LogEvent> logEvents) {
        if (logEvents != null) {
            // A null list is ignored; each event is logged on its own, with its own lock-guarded
            // summary updates.
            logEvents.forEach(this::performLog);
        }
    }

    /**
     * Interface to log a single event
     *
     * @param event The event to persist
     */
    public void log(LogEvent event) {
        if (event != null) {
            performLog(event);
        }
    }

    @Override
    @Transactional
    public void clear(Date date) {
        // Removes the summaries whose request date falls on the local day of the given date.
        Search search = SearchBuilder.builder()
                .query(QueryBuilder.builder()
                        .range(REQUEST_DATE_FIELD, getRange(date))
                        .build())
                .build();
        int itemsRemoved = indexManager.removeBulk(ServiceTransactionSummary.class, search, false);
        log.debug("Cleared {} items for {}", itemsRemoved, date);
    }

    @Override
    @Transactional
    public void clear(ServiceHistorySummaryKey summaryKey) {
        // The API key is converted to the internal key type only to build the same four-part query
        // used when logging, so any time on the key's request day matches the stored midnight
        // date.
        TransactionSummaryKey key = new TransactionSummaryKey(summaryKey.getService(), summaryKey.getAccountId(),
                summaryKey.getProcessedBy(), summaryKey.getRequestDate());
        Query query = generateKeyQuery(key);
        int itemsRemoved = indexManager.removeBulk(ServiceTransactionSummary.class, SearchBuilder.builder()
                .query(query)
                .build(), false);
        log.debug("Cleared {} items for {}", itemsRemoved, key);
    }

    @Override
    public ArrayList listServiceHistory(Date startDate, Date endDate) {
        // Merges all summaries in the range into one ServiceHistory per account and service,
        // adding counts across components and days. For example, two summaries for the same
        // account and service with counts 2/1/0 and 3/0/1 give one entry with 5/1/1. The TreeMap
        // orders the result by ServiceHistoryGroup's ordering.
        List<ServiceTransactionSummary> summaries = queryServiceTransactionSummary(startDate, endDate);
        SortedMap<ServiceHistoryGroup, ServiceHistory> serviceHistories = new TreeMap<>();
        for (ServiceTransactionSummary summary : summaries) {
            ServiceHistoryGroup historyGroup = new ServiceHistoryGroup(summary.getAccountID(), summary.getService());
            if (!serviceHistories.containsKey(historyGroup)) {
                serviceHistories.put(historyGroup, new ServiceHistory(summary.getAccountID(), summary.getService()));
            }

            ServiceHistory history = serviceHistories.get(historyGroup);

            history.incrementSuccessCount(summary.getSuccessCount());
            history.incrementFailureCount(summary.getFailureCount());
            history.incrementErrorCount(summary.getErrorCount());
        }

        return new ArrayList<>(serviceHistories.values());
    }

    @Override
    public List<ServiceHistorySummary> listServiceHistorySummary(Date startDate, Date endDate) {
        // Unlike listServiceHistory, this returns one entry per stored summary, with no merging.
        List<ServiceTransactionSummary> summaries = queryServiceTransactionSummary(startDate, endDate);
        List<ServiceHistorySummary> result = new ArrayList<>();

        for (ServiceTransactionSummary summary : summaries) {
            ServiceHistorySummaryKey key = new ServiceHistorySummaryKey(summary.getService(), summary.getAccountID(),
                    summary.getProcessedBy(), summary.getRequestDate());

            result.add(new ServiceHistorySummary(key, summary.getSuccessCount(),
                    summary.getFailureCount(), summary.getErrorCount()));
        }

        return result;
    }


    private void performLog(LogEvent event) {
        ServiceRequest request = event.getRequest();
        ServiceResponse response = event.getResponse();
        // Null responses and responses recognised as error messages record nothing.
        if (response != null && !ServiceGatewayException.isErrorMessage(response)) {
            Collection<ProcessedByStatistics> stats = computeStatistics(response.getDataMaps());

            // The stored date is local midnight of the moment the event is processed, not any time
            // carried by the request, so all events on one local day add to the same summary.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date requestDate = calendar.getTime();

            for (ProcessedByStatistics stat : stats) {
                // One summary update is made for each ProcessedBy group in the response.
                persistSummary(request, requestDate, stat);
            }
        }
    }

    private void persistSummary(ServiceRequest request, Date requestDate, ProcessedByStatistics stat) {
        // A request without an account.id context value is counted under an empty account id.
        TransactionSummaryKey key = new TransactionSummaryKey(request.getServiceName(),
                request.getContext("account.id", ""), stat.component, requestDate);

        // The lock name comes from the key, so only updates to the same service, account,
        // component and day wait for each other. Without the lock, two concurrent events could
        // both read the same counts and one increment would be lost.
        Lock lock = lockFactory.createLock(key.toString());

        try {
            lock.lock();
            Query query = generateKeyQuery(key);

            Search search = SearchBuilder.builder().query(query).build();
            List<ServiceTransactionSummary> summaries = indexManager.search(ServiceTransactionSummary.class, search);
            // If more than one summary matches, only the first one returned gets the new counts.
            ServiceTransactionSummary summary = (summaries != null && !summaries.isEmpty()) ? summaries.get(0) : null;

            if (summary == null) {
                // The first event for this key on a given day starts a new summary at zero with a
                // random id.
                summary = new ServiceTransactionSummary(UUID.randomUUID().toString(), key, 0, 0, 0);
            }

            summary.incrementSuccessCount(stat.successCount);
            summary.incrementFailureCount(stat.failureCount);
            summary.incrementErrorCount(stat.errorCount);

            indexManager.persist(summary, true);
        } finally {
            lock.unlock();
        }
    }

    private Query generateKeyQuery(TransactionSummaryKey key) {
        // All four parts must match. The date part accepts any instant on the local day of the
        // key date.
        return QueryBuilder.builder().bool().must(QueryBuilder.builder().term(ACCOUNT_ID_FIELD, key.getAccountId())
                        .build(),
                QueryBuilder.builder().term(SERVICE_FIELD, key.getService())
                        .build(),
                QueryBuilder.builder().term(PROCESSED_BY_FIELD, key.getProcessedBy())
                        .build(),
                QueryBuilder.builder().range(REQUEST_DATE_FIELD, getRange(key.getRequestDate()))
                        .build()
        ).build();
    }

    private Collection<ProcessedByStatistics> computeStatistics(List<DataMap> dataMaps) {
        // Convert a list of data maps to data object statistics entries grouped by ProcessedBy property
        Map<String, ProcessedByStatistics> statsList = new HashMap<>();

        // The raw casts treat each DataMap as a plain Map so that its columns can be read by name.
        for (Map dataMap : (List<Map>) (List) dataMaps) {
            String processedBy = (String) dataMap.get(PROCESSED_BY_COLUMN);

            if (processedBy == null) {
                // Records without a ProcessedBy value are grouped under the empty component name.
                processedBy = "";
            }

            ProcessedByStatistics currentStat;

            if (statsList.containsKey(processedBy)) {
                currentStat = statsList.get(processedBy);
            } else {
                currentStat = new ProcessedByStatistics();
                currentStat.component = processedBy;
                statsList.put(processedBy, currentStat);
            }

            // A missing or empty Status counts as success; otherwise only the first character
            // decides, ignoring case.
            char statusChar = 'S';
            String status = (String) dataMap.get(STATUS_COLUMN);

            if (status != null && status.length() > 0) {
                statusChar = status.charAt(0);
            }

            // Compute the appropriate series of counts based on the status in the data map entry
            switch(statusChar) {
                // Example: statuses Success, fail and Error add one each to success, failure and
                // error. A status starting with any other letter, such as X, adds to no counter,
                // though its ProcessedBy group is still created and later stored.
                case 's':
                case 'S':
                    currentStat.successCount++;
                    break;
                case 'f':
                case 'F':
                    currentStat.failureCount++;
                    break;
                case 'e':
                case 'E':
                    currentStat.errorCount++;
                    break;
            }
        }

        // Values come back in HashMap order, so the order of the summary updates is unspecified.
        return statsList.values();
    }

    private List<ServiceTransactionSummary> queryServiceTransactionSummary(Date startDate, Date endDate) {
        // Both ends of the range are inclusive: from the start of startDate's day to 23:59:59 on
        // endDate's day.
        Query query = QueryBuilder.builder()
                .range(REQUEST_DATE_FIELD, RangeBuilder.builder()
                        .gte(getDayStart(startDate))
                        .lte(getDayEnd(endDate))
                        .build())
                .build();
        return indexManager.search(ServiceTransactionSummary.class,
                SearchBuilder.builder().query(query).build());
    }


    /**
     * Mutable counters for one ProcessedBy component, filled in by computeStatistics and read by
     * persistSummary.
     */
    class ProcessedByStatistics {
        public String component;
        int successCount;
        int failureCount;
        int errorCount;
    }

    /**
     * Both ends are inclusive and cover one local day, so a stored midnight date is matched by any
     * instant passed in from that same day.
     */
    private Range getRange(Date forDate) {
        Date from = getDayStart(forDate);
        Date to = getDayEnd( forDate );
        return RangeBuilder.builder().gte(from).lte(to).build();
    }

    private Date getDayStart(Date forDate) {
        // The start of the day is taken in Joda's default time zone.
        return new DateTime(forDate).withTimeAtStartOfDay().toDate();
    }

    private Date getDayEnd(Date forDate) {
        Date from = getDayStart(forDate);
        return new DateTime(from).plus(Duration.standardSeconds(86399)).toDate(); // From start to 23 hours 59 minutes and 59 seconds
    }
}
