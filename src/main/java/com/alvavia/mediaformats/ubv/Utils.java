/*
 * Holds the format's constants: track type codes, per-packet flag bits and a clock-rate table,
 * plus lookups from track ID to type and from clock-rate index to rate.
 */
package com.alvavia.mediaformats.ubv;

import java.io.IOException;
import java.io.StreamCorruptedException;

class Utils {
    public static final int TRACK_TYPE_UNKNOWN = 0;
    public static final int TRACK_TYPE_TID_MAP = 1;
    public static final int TRACK_TYPE_AUDIO_AAC_ADTS = 2;
    public static final int TRACK_TYPE_VIDEO_H264_NALU_B = 3;
    public static final int TRACK_TYPE_SC_TO_WC = 4;
    public static final int TRACK_TYPE_MILESTONE = 5;
    public static final int TRACK_TYPE_SKIP = 6;
    public static final int TRACK_TYPE_VIDEO_H264_NALU_AVCC = 7;

    /**
     * The two high bits need a cast because they fall outside the signed byte range.
     */
    public static final byte FLAGS_BEGIN = (byte)0b10000000;
    public static final byte FLAGS_END = (byte)0b01000000;
    public static final byte FLAGS_CONTEXT_BEGIN = 0b00100000;
    public static final byte FLAGS_CONTEXT_END = 0b00010000;
    public static final byte FLAGS_HAS_DTS = 0b00001000;
    public static final byte FLAGS_LONG_DTS = 0b00000100;
    public static final byte FLAGS_HAS_CTS = 0b00000010;
    public static final byte FLAGS_HAS_PACKET_SIZE = 0b00000001;
    public static final byte FLAGS_CLOCK_RATE_MASK = 0b00001111;

    /**
     * Valid indexes are 0 to 14; index 1 holds -1 because Track reads that rate from the packet
     * instead of this table.
     */
    private static int[] clockRates = {0, -1, 1000, 8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000, 90000, 1000000, 1000000000};

    /**
     * IDs 1, 5, 6 and 7 map to equal codes, the others are remapped, and any unlisted ID throws
     * rather than yielding TRACK_TYPE_UNKNOWN.
     */
    public static int getTrackType(int trackId) throws Exception {
        switch(trackId) {
            case 1: return TRACK_TYPE_TID_MAP;
            case 5: return TRACK_TYPE_MILESTONE;
            case 6: return TRACK_TYPE_SKIP;
            case 7: return TRACK_TYPE_VIDEO_H264_NALU_AVCC;
            case 55934: return TRACK_TYPE_SC_TO_WC;
            case 1000: return TRACK_TYPE_AUDIO_AAC_ADTS;
            case 1001: return TRACK_TYPE_VIDEO_H264_NALU_B;
            default: throw new StreamCorruptedException("Invalid track type detected. TrackID: "+trackId);
        }
    }

    static int getClockRate(int clockRateIdx) throws IOException {
        // An out-of-range index, such as 15, fails with an IOException instead of an array index
        // error.
        if(clockRateIdx < 0 || clockRateIdx >= clockRates.length) throw new IOException("Invalid clock rate");

        return clockRates[clockRateIdx];
    }
}
