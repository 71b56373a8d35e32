/*
 * Records one track fragment: its track id, a duration that TRAK sums across moofs, and the Bounds
 * of its tfdt base media decode time, which adjust rebases in place.
 */
package com.alvavia.mediaformats.mp4.info;

import java.util.Arrays;

class TRAF {

    Bounds _tfdt_baseMediaDecodeTime;
    long _trackID;
    long _duration;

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
                + prefix + "_tfdt_baseMediaDecodeTime: " + _tfdt_baseMediaDecodeTime.toString(f);
    }

    void offset(long value) {
        _tfdt_baseMediaDecodeTime.offset(value);
    }

    /**
     * Example: with base_time 90000, a stored decode time of 180000 is rewritten as 90000. A base
     * of 0 skips both the read and the write.
     */
    void adjust(java.io.RandomAccessFile f, long base_time) throws Exception {
        if (base_time == 0)
            return;
        long time = _tfdt_baseMediaDecodeTime.readLong(f);
        time -= base_time;
        _tfdt_baseMediaDecodeTime.writeLong(f, time);
    }
}
