// Stand-in for the platform's index search API: builds a Range.
package com.pb.spectrum.api.persistence.index.search;

/**
 * Builds an inclusive {@link Range}: {@code RangeBuilder.builder().gte(from).lte(to).build()}.
 */
public class RangeBuilder {
    private Object gte;
    private Object lte;

    public static RangeBuilder builder() {
        return new RangeBuilder();
    }

    /** Lower bound, inclusive: a java.util.Date or a Number. */
    public RangeBuilder gte(Object from) {
        this.gte = from;
        return this;
    }

    /** Upper bound, inclusive: a java.util.Date or a Number. */
    public RangeBuilder lte(Object to) {
        this.lte = to;
        return this;
    }

    public Range build() {
        return new Range(gte, lte);
    }
}
