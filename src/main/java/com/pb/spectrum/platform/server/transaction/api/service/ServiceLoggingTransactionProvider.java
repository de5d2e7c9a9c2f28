package com.pb.spectrum.platform.server.transaction.api.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Daily service transaction counts. Dates name local days: every instant of a day stands for that
 * day.
 */
public interface ServiceLoggingTransactionProvider {

    /**
     * Removes every summary of the day of <i>date</i>.
     */
    void clear(Date date);

    /**
     * Removes the summaries matching the key, on the key's day.
     */
    void clear(ServiceHistorySummaryKey summaryKey);

    /**
     * Returns {@link ServiceHistory} entries, one for each account and service, summed over the
     * days from <i>startDate</i> to <i>endDate</i> inclusive.
     */
    ArrayList listServiceHistory(Date startDate, Date endDate);

    /**
     * Returns every daily summary from the day of <i>startDate</i> to the day of <i>endDate</i>
     * inclusive.
     */
    List<ServiceHistorySummary> listServiceHistorySummary(Date startDate, Date endDate);
}
