// Stand-in for the platform's datetime API: a length of time.
package com.pb.spectrum.api.datetime;

/**
 * A length of time given in days, hours, minutes and seconds.
 */
public class Timespan {
    private int days;
    private int hours;
    private int minutes;
    private double seconds;

    public Timespan(int days, int hours, int minutes, double seconds) {
        this.days = days;
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    /**
     * Returns the whole length in milliseconds.
     */
    public long getTimeInMilliSeconds() {
        return ((days * 24L + hours) * 60L + minutes) * 60_000L + Math.round(seconds * 1000);
    }
}
