/*
 * Turns packets into frames and callback events. Subclasses supply packets through readPacket,
 * from a file or from pushed data as the getInstance overloads choose. processPacket hands each
 * packet to a per-track Track, created the first time its id appears and kept in _tracks, which
 * reports when a payload is complete. Complete AAC or H.264 payloads become pooled Frame objects
 * that are returned and also sent to callbacks; milestones and other payloads go only to
 * callbacks, and each callback is skipped while _callbacks is null.
 */
package com.alvavia.mediaformats.ubv;

import com.alvavia.media.IFrame;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

public abstract class Parser implements AutoCloseable {
    // Offset of the payload size field, indexed by header flag bits; -1 marks invalid combinations
    static final int[] _headerSizes = new int[]{
            8, -1, -1, -1,
            -1, -1, -1, -1,
            -1, -1, -1, -1,
            -1, -1, -1, -1,
            8, -1, -1, -1,
            -1, -1, -1, -1,
            -1, -1, -1, -1,
            -1, -1, -1, -1,
            12, -1, -1, -1,
            16, 20, 20, 24,
            -1, -1, -1, -1,
            20, 24, 24, 28,
            8, -1, -1, -1,
            12, 16, 16, 20,
            -1, -1, -1, -1,
            16, 20, 20, 24};
    ICallbacks _callbacks;
    /**
     * One Track per track id, reused for every later packet with that id.
     */
    Map<Integer, Track> _tracks = new TreeMap<>();

    Parser() {
    }

    public static Parser getInstance(String mediaFileName, String mapFileName, String secondaryFileName) throws Exception {
        // Unless both extra file names are given, this falls back to a single media file with no
        // seek file.
        if (mapFileName == null || secondaryFileName == null)
            return new ParserFile(mediaFileName, null);
        return new ParserFile(mediaFileName, mapFileName, secondaryFileName);
    }

    public static Parser getInstance(String mediaFileName, String seekDataFileName) throws Exception {
        return new ParserFile(mediaFileName, seekDataFileName);
    }

    public static Parser getInstance() {
        return new ParserData();
    }

    public void setCallbackInterface(ICallbacks callbacks) {
        _callbacks = callbacks;
    }

    public abstract void feedData(ByteBuffer buffer) throws Exception;

    public abstract TimeSpan getTimeSpan() throws Exception;

    public abstract void seek(long seekPoint) throws Exception;

    public IFrame readFrame() throws Exception {
        IFrame retval;
        // Packets that finish no audio or video frame make processPacket return null and are
        // skipped; a null packet ends reading.
        do {
            Packet p = readPacket();
            if (p == null)
                return null;
            retval = processPacket(p);
        }
        while (retval == null);
        return retval;
    }

    @Override
    public void close() throws Exception {
        closeInternalResources();
    }

    IFrame processPacket(Packet p) throws Exception {
        Frame retval = null;
        Track t;
        if ((t = _tracks.get(p._trackId)) == null) {
            t = new Track(p._trackId, p._trackType);
            _tracks.put(t._id, t);
        }
        if (_callbacks != null) {
            // Each packet is reported raw before the track consumes it, even if it completes
            // nothing.
            _callbacks.PacketAvailable(p._offset, p.getBuffer());
        }
        boolean complete = t.process(p);
        // A non-negative jump start left by process marks a counter gap, reported with the counter
        // now reached.
        if (_callbacks != null && t._counterJumpStart >= 0) {
            _callbacks.PacketLoss(t._id, t._type, t._counterJumpStart, t._currentCounter);
        }
        if (!complete)
            return null;

        // Rewinds the assembled payload so consumers read it from its first byte.
        if (t._currentPayload != null)
            t._currentPayload.asByteBuffer().position(0);

        // Presentation time is decode time plus the composition offset, both in track clock ticks.
        long pts = t._currentDts + t._currentCts;

        switch (t._type) {
            case Utils.TRACK_TYPE_AUDIO_AAC_ADTS:
                // fall through
            case Utils.TRACK_TYPE_VIDEO_H264_NALU_AVCC:
                // fall through
            case Utils.TRACK_TYPE_VIDEO_H264_NALU_B:
                retval = Frame.getInstance();
                retval.set(t._currentPayloadStartOffset, t._type == Utils.TRACK_TYPE_AUDIO_AAC_ADTS, pts, t._currentDts, t._currentClockRate,
                        t._currentPayload, t._currentContextBegin);

                // The frame now owns and closes the payload, so the track must not keep a
                // reference to it.
                t._currentPayload = null;

                if (_callbacks != null) {
                    if (t._type == Utils.TRACK_TYPE_AUDIO_AAC_ADTS)
                        _callbacks.AudioFrameAvailable(retval);
                    else
                        _callbacks.VideoFrameAvailable(retval);
                }
                break;

            case Utils.TRACK_TYPE_MILESTONE:
                if (_callbacks != null) {
                    ByteBuffer buf = t._currentPayload.asByteBuffer();
                    // The payload is read as an 8-byte timestamp, then a 4-byte boot source, in
                    // the buffer's byte order.
                    _callbacks.MilestoneAvailable(t._currentPayloadStartOffset, buf.getLong(), buf.getInt());
                }
                break;

            default:
                if (_callbacks != null) {
                    // A track may complete without a payload; null is then passed on.
                    ByteBuffer buf = (t._currentPayload != null)
                            ? t._currentPayload.asByteBuffer() : null;
                    _callbacks.UnknownPayloadAvailable(t._currentPayloadStartOffset, pts,
                            t._currentDts, t._currentClockRate, buf,
                            t._currentContextBegin, t._currentContextEnd);
                }
                break;
        }
        return retval;
    }

    abstract Packet readPacket() throws Exception;

    abstract void closeInternalResources() throws Exception;
}
