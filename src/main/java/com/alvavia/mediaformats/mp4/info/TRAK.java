/*
 * Holds one track's tkhd and mdhd header fields and derives the track's total duration from its
 * traf entries across all moofs, caching both the raw total and the millisecond total.
 */
package com.alvavia.mediaformats.mp4.info;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

class TRAK {

    CMTD _tkhd;
    CMTD _mdhd;
    long _trackID;
    long _duration;
    long _durationMillis;

    public String toString() {
        try {
            return toString(0,null);
        } catch (Exception e) {
        }
        return "";
    }

    String toString(int indent, java.io.RandomAccessFile f) throws Exception {
        String prefix = "";
        if (indent > 0) {
            char[] c = new char[indent * 4];
            Arrays.fill(c, ' ');
            prefix = new String(c);
        }
        return ""
                + prefix + "_trackID: " + _trackID + "\n"
                + prefix + "tkhd:\n" + _tkhd.toString(indent+1,f) + "\n"
                + prefix + "mdhd:\n" + _mdhd.toString(indent+1,f);
    }

    void offset(long value) {
        _tkhd.offset(value);
        _mdhd.offset(value);
    }

    /**
     * Sums each moof's traf duration for this track id, so every moof must contain that track. A
     * cached positive total is returned without summing again.
     */
    long getDuration(ArrayList<MOOF> moofs) {
        if (_duration > 0)
            return _duration;
        _duration = 0;
        for (MOOF moof : moofs)
            _duration += moof._trafs.get(_trackID)._duration;
        return _duration;
    }

    long getDurationMillis(RandomAccessFile f, ArrayList<MOOF> moofs) throws Exception {

        if (_durationMillis > 0)
            return _durationMillis;
        long timescale = _mdhd._timescale.readLong(f);
        getDuration(moofs);
        // Adding half the timescale rounds to the nearest millisecond: duration 50 at timescale 3
        // gives (50000 + 1) / 3 = 16667 rather than 16666.
        _durationMillis = (1000 * _duration + (timescale >> 1)) / timescale;
        return _durationMillis;
    }

    void adjust(java.io.RandomAccessFile f, long creation_time, long modification_time) throws Exception {
        _tkhd.adjust(f, creation_time, modification_time, 0, 0);
        _mdhd.adjust(f, creation_time, modification_time, 0, 0);
    }
}
