/*
 * Describes a parsed fragmented MP4 file: its header and payload byte ranges, its moov box and its
 * list of moof fragments. append folds another file's description into this one as if that file's
 * payload came right after ours. adjust then opens the joined output and rewrites creation and
 * modification times, 1-based moof sequence numbers and, if asked, decode times in place. Every
 * part must be appended before adjust runs.
 */
package com.alvavia.mediaformats.mp4.info;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

// Info of the whole file
public class Info {

    public Bounds getHeader() {
        return _header;
    }
    public Bounds getPayload() {
        return _payload;
    }

    Bounds _header;
    Bounds _payload;
    MOOV _moov;
    ArrayList<MOOF> _moofs;

    public String toString() {
        try {
            return toString(null);
        } catch (Exception e) {
        }
        return "";
    }

    public String toString(java.io.RandomAccessFile f) throws Exception {
        String value = ""
                + "header: " + _header + "\n"
                + "payload: " + _payload + "\n"
                + "moov:\n" + _moov.toString(1, f) + "\n"
                + "moofs:\n";
        if (_moofs != null) {
            for (MOOF moof : _moofs)
                value += "    " + _moofs.indexOf(moof) + "\n" + moof.toString(2, f) + "\n";
            value += "    end";
        }
        return value;
    }

    /**
     * Only the tail's moofs are kept; its header and moov are dropped. Every tail moof must carry
     * a traf for each track id in our moov. Example: our payload at offset 1000 with size 5000
     * ends at 6000, so a tail payload at offset 800 gets a shift of 5200.
     */
    public void append(Info tail) throws Exception {

        // Tail's payload is placed right after ours, so shift its boxes accordingly
        long payloadShift = (_payload._offset + _payload._size) - tail._payload._offset;

        // Check for compatibility
        if (_moov._tracks.size() != tail._moov._tracks.size())
            throw new Exception("Incompatible info structures found");
        for (Map.Entry<Long, TRAK> tk : _moov._tracks.entrySet())
            if (!tail._moov._tracks.containsKey(tk.getKey()))
                throw new Exception("Incompatible info structures found");
        for (MOOF moof : tail._moofs) {
            if (_moov._tracks.size() != moof._trafs.size())
                throw new Exception("Incompatible info structures found");
            for (Map.Entry<Long, TRAK> tk : _moov._tracks.entrySet())
                if (!moof._trafs.containsKey(tk.getKey()))
                    throw new Exception("Incompatible info structures found");
            moof.offset(payloadShift);
        }

        // Merge moofs
        _moofs.addAll(tail._moofs);

        // Adjust payload size
        _payload._size += tail._payload._size;
    }

    public void adjust(String outputFile, boolean adjustDecodeTime) throws Exception {

        RandomAccessFile f = null;
        try {

            // Open file
            f = new RandomAccessFile(outputFile, "rwd");

            // Adjust moov
            long time = System.currentTimeMillis() / 1000 + 2082844800; // seconds since 1904
            _moov.adjust(f, time, time);

            // Acquire base times from first moof
            TreeMap<Long, Long> times = null;
            // Base times are read from the first moof before any moof is rewritten, because
            // TRAF.adjust subtracts them and a later read would see values already changed. This
            // step needs at least one moof.
            if (adjustDecodeTime) {
                times = new TreeMap<Long, Long>();
                for (Map.Entry<Long, TRAF> entry : _moofs.get(0)._trafs.entrySet())
                    times.put(entry.getKey(), entry.getValue()._tfdt_baseMediaDecodeTime.readLong(f));
            }

            // Adjust moofs
            for (MOOF moof : _moofs)
                moof.adjust(f, 1 + _moofs.indexOf(moof), times);

        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
