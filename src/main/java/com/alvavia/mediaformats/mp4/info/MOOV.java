/*
 * Holds the Bounds of the mvhd header fields and a TRAK for each track, keyed by track id, and
 * forwards shifting and time rewriting to all of them.
 */
package com.alvavia.mediaformats.mp4.info;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

class MOOV {

    CMTD _mvhd;
    /**
     * Keys are track ids. Info.append compares this key set against each appended moof's trafs.
     */
    TreeMap<Long, TRAK> _tracks;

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
                + prefix + "mvhd:\n" + _mvhd.toString(indent+1,f) + "\n"
                + prefix + "tracks:\n";
        for (Map.Entry<Long, TRAK> entry : _tracks.entrySet())
            value += prefix + "    " + entry.getKey() + "\n"
                    + entry.getValue().toString(indent + 2, f) + "\n";
        value += prefix + "    end";
        return value;
    }

    void offset(long value) {
        _mvhd.offset(value);
        for (Map.Entry<Long, TRAK> entry : _tracks.entrySet())
            entry.getValue().offset(value);
    }

    /**
     * Stamps the same creation and modification time into every track's tkhd and mdhd and then
     * into the mvhd. Timescale and duration are passed as 0, which CMTD reads as leave unchanged.
     */
    void adjust(java.io.RandomAccessFile f, long creation_time, long modification_time) throws Exception {
        for (Map.Entry<Long, TRAK> entry : _tracks.entrySet())
            entry.getValue().adjust(f, creation_time, modification_time);
        _mvhd.adjust(f, creation_time, modification_time, 0, 0);
    }
}
