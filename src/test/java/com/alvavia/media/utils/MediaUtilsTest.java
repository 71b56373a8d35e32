/*
 * Checks three helpers on hand-built data: positioned big-endian reads in EnhancedFileInputStream,
 * appendData in EnhancedByteBuffer, and start-code scanning in NALU. The reads are compared
 * against a ByteBuffer over the same bytes, the append against the two source arrays, and the NAL
 * units against fixed offsets in a short byte array.
 */
package com.alvavia.media.utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import static org.junit.Assert.*;

public class MediaUtilsTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void readsAcrossTheWindowBorder() throws Exception {
        // The file is 5000 bytes longer than 524288, so reads placed just below that offset must
        // run across it.
        byte[] data = new byte[524288 + 5000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 31 + (i >> 8));
        File file = _tmp.newFile();
        Files.write(file.toPath(), data);
        // A wrapped ByteBuffer reads big-endian, so the stream's readInt, readLong and readShort
        // must use that byte order too.
        ByteBuffer expected = ByteBuffer.wrap(data);

        try (IEnhancedFileInputStream in = EnhancedFileInputStream.getInstance(file.getPath())) {
            assertEquals(data.length, in.size());
            // The int covers bytes 524286 to 524289: two below the 524288 border and two above it.
            in.position(524286);
            assertEquals(expected.getInt(524286), in.readInt());
            // The long covers bytes 524283 to 524290, five below the border and three above.
            in.position(524283);
            assertEquals(expected.getLong(524283), in.readLong());
            // Moving back far below the border must still give the right bytes.
            in.position(100);
            assertEquals(expected.getShort(100), in.readShort());
            in.position(524000);
            byte[] block = new byte[1000];
            // The 1000 bytes from 524000 end at 525000, across the border, and the position moves
            // on by the same 1000.
            in.read(block);
            assertArrayEquals(java.util.Arrays.copyOfRange(data, 524000, 525000), block);
            assertEquals(525000, in.position());
            assertEquals(data[525000], in.readByte());
            in.position(data.length - 4);
            // Four bytes are left, so EOF is only reported after the last int has been read.
            assertFalse(in.isEOF());
            assertEquals(expected.getInt(data.length - 4), in.readInt());
            assertTrue(in.isEOF());
        }
    }

    @Test
    public void appendPastThePoolKeepsUnreadThenAppendedBytes() throws Exception {
        byte[] first = new byte[1000];
        byte[] second = new byte[2000];
        for (int i = 0; i < second.length; i++)
            second[i] = (byte) i;
        for (int i = 0; i < first.length; i++)
            first[i] = (byte) (i ^ 0x55);
        try (EnhancedByteBuffer buffer = new EnhancedByteBuffer(ByteBuffer.wrap(first))) {
            // Moving the position to 100 marks the first 100 bytes as read; only the 900 after it
            // count as unread.
            buffer.asByteBuffer().position(100);
            // The appended 2000 bytes follow the 900 unread ones, and the merged buffer starts
            // again at position 0: 900 + 2000 = 2900 remaining.
            buffer.appendData(ByteBuffer.wrap(second));
            ByteBuffer merged = buffer.asByteBuffer();
            assertEquals(0, merged.position());
            assertEquals(2900, merged.remaining());
            byte[] out = new byte[2900];
            merged.get(out);
            // The unread bytes come first, in order, from index 100 of the first array.
            for (int i = 0; i < 900; i++)
                assertEquals(first[100 + i], out[i]);
            for (int i = 0; i < 2000; i++)
                assertEquals(second[i], out[900 + i]);
        }
    }

    @Test
    public void findsNalUnits() throws Exception {
        // Three units, each after a four-byte start code, at offsets 0, 8 and 16, with one more
        // start code at the end and nothing after it.
        byte[] annexB = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1F, 0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80,
                0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0, 0, 0, 1};
        try (EnhancedByteBuffer video = new EnhancedByteBuffer(ByteBuffer.wrap(annexB))) {
            // A unit's start is the offset of its own start code and its end is where the next
            // start code begins, so each getEnd is the offset to pass for the next search.
            NALU sps = NALU.getInstance(video.asByteBuffer(), 0);
            assertEquals(NALU.TYPE_SPS, sps.getType());
            assertEquals(0, sps.getStart());
            assertEquals(8, sps.getEnd());
            NALU pps = NALU.getInstance(video.asByteBuffer(), sps.getEnd());
            assertEquals(NALU.TYPE_PPS, pps.getType());
            assertEquals(8, pps.getStart());
            assertEquals(16, pps.getEnd());
            NALU idr = NALU.getInstance(video.asByteBuffer(), pps.getEnd());
            assertEquals(NALU.TYPE_IDR, idr.getType());
            assertEquals(16, idr.getStart());
            // The final start code has no unit after it, so the IDR runs to the buffer end, 27.
            assertEquals(annexB.length, idr.getEnd());
            // Copy returns the unit's bytes with its start code: bytes 8 to 16.
            assertEquals(ByteBuffer.wrap(annexB, 8, 8), pps.Copy(video));
            // A unit after the three-byte prefix 0, 0, 1 is expected to give null.
            assertNull(NALU.getInstance(ByteBuffer.wrap(new byte[]{0, 0, 1, 0x65, 0, 0}), 0));
        }
    }
}
