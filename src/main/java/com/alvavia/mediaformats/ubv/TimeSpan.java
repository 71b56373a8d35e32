/*
 * Holds minimum and maximum timestamps in milliseconds; both start at -1, marking a span not yet
 * set.
 */
package com.alvavia.mediaformats.ubv;

public class TimeSpan {
    long _minMillis = -1;
    long _maxMillis = -1;

    TimeSpan() {
    }

    public long getMaxMillis() {
        return _maxMillis;
    }
    public long getMinMillis() {
        return _minMillis;
    }

    @Override
    public String toString() {
        return String.format("[%d - %d]", _minMillis, _maxMillis);
    }
}
