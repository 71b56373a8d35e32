/*
 * Locates one NAL unit by scanning a buffer from an offset for a four-byte start code (an int
 * value of 1) and taking the type from the low five bits of the next byte. For SPS, PPS and other
 * non-slice types, the unit ends just before the next four-byte start code or at the buffer's
 * limit. IDR and non-IDR slice units are taken to run to the limit. Start and end are absolute
 * indices into the scanned buffer, which Copy reads from an EnhancedByteBuffer's buffer.
 */
package com.alvavia.media.utils;

import java.nio.ByteBuffer;

public class NALU {

    public static final byte TYPE_SPS = 0x07;
    public static final byte TYPE_PPS = 0x08;
    public static final byte TYPE_IDR = 0x05;
    public static final byte TYPE_SLICE = 0x01;

    private int _start = -1;
    private int _end = -1;
    private byte _type = -1;

    private NALU() {
    }

    /**
     * Moves the buffer's position and does not restore it; returns null when no start code is
     * followed by a type byte.
     */
    public static NALU getInstance(ByteBuffer video, int offset) {
        // There is a minimum distance between start and end
        video.position(offset);
        // Five bytes are needed: four for the start code plus the type byte.
        while (video.remaining() >= 5) {
            if (video.getInt() == 1) {
                NALU nalu = new NALU();
                nalu._start = video.position() - 4;
                nalu._type = (byte) (video.get() & 0b00011111);
                if (!((nalu._type == TYPE_IDR) || (nalu._type == TYPE_SLICE))) {
                    while (video.remaining() >= 4) {
                        if (video.getInt() == 1) {
                            video.position(video.position() - 4);
                            nalu._end = video.position();
                            return nalu;
                        }
                        video.position(video.position() - 3);
                    }
                    nalu._end = video.limit();
                    return nalu;
                } else {
                    nalu._end = video.limit();
                    return nalu;
                }
            }
            // Stepping back 3 after reading 4 bytes makes the scan advance one byte at a time.
            video.position(video.position() - 3);
        }
        return null;
    }

    public ByteBuffer Copy(EnhancedByteBuffer video) {
        // Assumes the EnhancedByteBuffer holds the bytes that were scanned; the caller's position
        // is restored afterwards.
        byte[] array = new byte[_end - _start];
        int oPos = video.asByteBuffer().position();
        video.asByteBuffer().position(_start);
        video.asByteBuffer().get(array);
        video.asByteBuffer().position(oPos);
        return ByteBuffer.wrap(array);
    }

    public int getEnd() {
        return _end;
    }

    public int getStart() {
        return _start;
    }

    public byte getType() {
        return _type;
    }

}
