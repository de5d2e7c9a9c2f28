// Stand-in for the platform's index search API: an inclusive range of dates or numbers.
package com.pb.spectrum.api.persistence.index.search;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;

/**
 * An inclusive range built with {@link RangeBuilder}; either end may be missing. Bounds are
 * java.util.Date or Number values and are compared with numeric field values, Dates by their
 * epoch milliseconds (the index stores dates that way).
 */
public class Range {
    private final Object gte;
    private final Object lte;

    Range(Object gte, Object lte) {
        this.gte = gte;
        this.lte = lte;
    }

    /**
     * Tells whether a stored value lies in the range; values that are not numbers never do.
     */
    boolean includes(JsonNode value) {
        if (!value.isNumber()) {
            return false;
        }
        double v = value.doubleValue();
        return (gte == null || v >= number(gte)) && (lte == null || v <= number(lte));
    }

    private static double number(Object bound) {
        return bound instanceof Date ? ((Date) bound).getTime() : ((Number) bound).doubleValue();
    }

    @Override
    public String toString() {
        return "[" + text(gte) + " .. " + text(lte) + "]";
    }

    private static String text(Object bound) {
        return bound instanceof Date ? String.valueOf(((Date) bound).getTime()) : String.valueOf(bound);
    }
}
