// Stand-in for the platform's datetime API: an instant in epoch milliseconds.
package com.pb.spectrum.api.datetime;

/**
 * An instant; {@code new Date()} is now.
 */
public class Date {
    private long timeInMilliSeconds;

    public Date() {
        this(System.currentTimeMillis());
    }

    public Date(long timeInMilliSeconds) {
        this.timeInMilliSeconds = timeInMilliSeconds;
    }

    /**
     * Returns a new Date that lies the given span before this one.
     */
    public Date minus(Timespan span) {
        return new Date(timeInMilliSeconds - span.getTimeInMilliSeconds());
    }

    public long getTimeInMilliSeconds() {
        return timeInMilliSeconds;
    }
}
