/*
 * Holds the Bounds of one fragment's mfhd sequence number and its trafs keyed by track id, and
 * passes shifts and in-place rewrites down to each traf.
 */
package com.alvavia.mediaformats.mp4.info;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

class MOOF {

    TreeMap<Long, TRAF> _trafs;
    Bounds _mfhd_sequence_number;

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
        String value = ""
                + prefix + "_mfhd_sequence_number: " + _mfhd_sequence_number.toString(f) + "\n"
                + prefix + "trafs:\n";
        for (Map.Entry<Long, TRAF> entry : _trafs.entrySet())
            value += prefix + "    " + entry.getKey() + "\n"
                    + entry.getValue().toString(indent + 2, f) + "\n";
        value += prefix + "    end";
        return value;
    }

    void offset(long value) {
        _mfhd_sequence_number.offset(value);
        for (Map.Entry<Long, TRAF> entry : _trafs.entrySet())
            entry.getValue().offset(value);
    }

    /**
     * times maps each track id to the base decode time subtracted from that track's tfdt; when
     * times is null, 0 is passed, which TRAF treats as no change. MOOF keeps Object's equals, so
     * indexOf in Info.adjust finds each moof by identity, and sequence numbers run 1, 2, 3 in list
     * order.
     */
    void adjust(java.io.RandomAccessFile f, long sequence_number, TreeMap<Long, Long> times) throws Exception {
        _mfhd_sequence_number.writeLong(f, sequence_number);
        for (Map.Entry<Long, TRAF> entry : _trafs.entrySet())
            entry.getValue().adjust(f, times == null ? 0 : times.get(entry.getKey()));
    }
}
