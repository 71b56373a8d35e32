/*
 * Builds a UBV byte stream for tests, appending packets to one in-memory buffer that size and
 * bytes expose. frame spreads a payload over packets, marks the first and last, and writes the
 * timing and length fields. packet then writes each header, its fields, the payload slice, padding
 * to a multiple of four and an optional length trailer. A per-track counter, shared by packet and
 * lose, numbers packets in call order.
 */
package com.alvavia.mediaformats.ubv;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Test helper: writes UBV packets in the layout that Packet and Track read.
 */
class UbvWriter {
    static final int AUDIO = 1000;
    static final int VIDEO = 7;
    static final int MILESTONE = 5;
    static final int TID_MAP = 1;

    private final ByteArrayOutputStream _out = new ByteArrayOutputStream();
    /**
     * Next counter for each track id, starting at 0 on first use.
     */
    private final Map<Integer, Integer> _counters = new HashMap<>();

    /**
     * Writes one frame split into packets of the given chunk sizes (the whole payload when none).
     * A clock rate index of 1 writes the clock rate as an explicit field.
     */
    UbvWriter frame(int trackId, boolean key, int clockIndex, int clockRate, long dts, int cts, byte[] payload, int... chunks) {
        if (chunks.length == 0)
            chunks = new int[]{payload.length};
        int done = 0;
        for (int i = 0; i < chunks.length; i++) {
            boolean begin = i == 0, end = i == chunks.length - 1;
            ByteBuffer fields = ByteBuffer.allocate(24);
            // Every frame packet sets bit 0x01, so packet appends a trailer; 0x80 and 0x40 mark
            // the first and last chunk, and a single chunk sets both.
            int flags = (begin ? 0x80 : 0) | (end ? 0x40 : 0) | 0x01;
            if (begin) {
                flags |= (key ? 0x20 : 0) | 0x08 | (cts != 0 ? 0x02 : 0);
                if (clockIndex == 1)
                    fields.putInt(clockRate);
                // Only the low 32 bits of dts are written.
                fields.putInt((int) dts);
                if (cts != 0)
                    fields.putInt(cts);
                fields.putInt(payload.length);
                // For chunks 3,2 of a 5-byte payload, the first packet writes total 5 then chunk
                // 3, and the second writes only 2.
                if (!end)
                    fields.putInt(chunks[i]);
            } else {
                fields.putInt(chunks[i]);
            }
            packet(trackId, flags, clockIndex, fields, payload, done, chunks[i]);
            done += chunks[i];
        }
        return this;
    }

    UbvWriter video(boolean key, long dts, int cts, byte[] payload, int... chunks) {
        return frame(VIDEO, key, 12, 90000, dts, cts, payload, chunks);
    }

    UbvWriter audio(long dts, byte[] payload) {
        return frame(AUDIO, true, 6, 16000, dts, 0, payload);
    }

    UbvWriter milestone(long time, int bootSource) {
        ByteBuffer fields = ByteBuffer.allocate(4).putInt(12);
        byte[] payload = ByteBuffer.allocate(12).putLong(time).putInt(bootSource).array();
        // Flags 0xC0 lack bit 0x01, so no trailer follows.
        packet(MILESTONE, 0xC0, 0, fields, payload, 0, payload.length);
        return this;
    }

    /** Leaves a gap in the track's packet counter. */
    UbvWriter lose(int trackId) {
        // Advances the counter without writing, so this track's next packet skips one number.
        _counters.merge(trackId, 1, Integer::sum);
        return this;
    }

    private void packet(int trackId, int flags, int clockIndex, ByteBuffer fields, byte[] payload, int from, int length) {
        int counter = _counters.getOrDefault(trackId, 0);
        _counters.put(trackId, counter + 1);
        // The fourth header byte is the XOR of the first three; the counter keeps only its low 16
        // bits.
        byte b0 = 0x5A, b1 = (byte) (trackId >> 8), b2 = (byte) trackId;
        int start = _out.size();
        _out.writeBytes(new byte[]{b0, b1, b2, (byte) (b0 ^ b1 ^ b2), (byte) flags, (byte) clockIndex,
                (byte) (counter >> 8), (byte) counter});
        _out.write(fields.array(), 0, fields.position());
        _out.write(payload, from, length);
        // A 5-byte slice gets 3 zero bytes; a multiple of 4 gets none.
        _out.writeBytes(new byte[(4 - (length & 3)) & 3]);
        // The trailer counts the whole packet, including its own 4 bytes.
        if ((flags & 1) != 0)
            _out.writeBytes(ByteBuffer.allocate(4).putInt(_out.size() - start + 4).array());
    }

    long size() {
        return _out.size();
    }

    byte[] bytes() {
        // Returns a copy of everything written so far; the buffer is never cleared.
        return _out.toByteArray();
    }
}
