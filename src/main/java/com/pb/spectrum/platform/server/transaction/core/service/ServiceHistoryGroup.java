/*
 * Sort key for service history: compareTo orders groups by accountId, then by service.
 */
package com.pb.spectrum.platform.server.transaction.core.service;

import java.util.Comparator;

/**
 * Groups service history by account and service; ordered by account, then service, nulls first.
 */
public class ServiceHistoryGroup implements Comparable<ServiceHistoryGroup> {

    /**
     * Non-null strings compare by String.compareTo, which is case-sensitive, so "B" sorts before
     * "a".
     */
    private static final Comparator<String> NULLS_FIRST = Comparator.nullsFirst(Comparator.naturalOrder());

    /**
     * For example, ("a", null) comes before ("a", "x"). (null, "z") comes before ("a", "b"),
     * because a null account sorts first whatever the service.
     */
    private static final Comparator<ServiceHistoryGroup> ORDER = Comparator
            .comparing((ServiceHistoryGroup g) -> g.accountId, NULLS_FIRST)
            .thenComparing(g -> g.service, NULLS_FIRST);

    private final String accountId;
    private final String service;

    public ServiceHistoryGroup(String accountId, String service) {
        this.accountId = accountId;
        this.service = service;
    }

    /**
     * No equals or hashCode is defined. Two groups with equal fields compare as 0 here yet are not
     * equal, so a sorted set merges them while a hash set keeps both.
     */
    @Override
    public int compareTo(ServiceHistoryGroup other) {
        return ORDER.compare(this, other);
    }
}
