/*
 * Groups the Bounds of the creation, modification, timescale and duration fields of one header box
 * so they can be printed, shifted together, or rewritten in place.
 */
package com.alvavia.mediaformats.mp4.info;

import java.util.Arrays;

// Creation/Modification/Timescale/Duration
class CMTD {

    Bounds _creation, _modification, _timescale, _duration;

    public String toString() {
        try {
            return toString(0, null);
        } catch (Exception e) {
        }
        return "";
    }

    String toString(int indent, java.io.RandomAccessFile f) throws Exception {
        String prefix = "";
        if (indent > 0) {
            // Each indent level adds four spaces.
            char[] c = new char[indent * 4];
            Arrays.fill(c, ' ');
            prefix = new String(c);
        }
        return ""
                + prefix + "creation: " + _creation.toString(f) + "\n"
                + prefix + "modification: " + _modification.toString(f) + "\n"
                + prefix + "timescale: " + _timescale.toString(f) + "\n"
                + prefix + "duration: " + _duration.toString(f);
    }

    void offset(long value) {
        _creation.offset(value);
        _modification.offset(value);
        _timescale.offset(value);
        _duration.offset(value);
    }

    /**
     * Writes only the arguments that are positive. Passing 0 leaves that field as it is in the
     * file, which is how callers update the two times while keeping timescale and duration.
     */
    void adjust(java.io.RandomAccessFile f, long creation_time, long modification_time, long timescale, long duration) throws Exception {
        if (creation_time > 0) _creation.writeLong(f, creation_time);
        if (modification_time > 0) _modification.writeLong(f, modification_time);
        if (timescale > 0) _timescale.writeLong(f, timescale);
        if (duration > 0) _duration.writeLong(f, duration);
    }
}
