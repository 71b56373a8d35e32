/*
 * Carries one parsed audio or video frame: its source offset, key-frame flag, timestamps in track
 * clock ticks and its payload. Frames come from and return to a shared static pool, so getInstance
 * followed by set fills one, and close releases its payload and hands the object back for reuse.
 */
package com.alvavia.mediaformats.ubv;

import com.alvavia.media.IFrame;
import com.alvavia.media.utils.EnhancedByteBuffer;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * An Audio/Video Frame parsed from UBV data; instances are pooled for reuse
 *
 */
class Frame implements IFrame {
    /**
     * A concurrent deque shared by all threads; close pushes and getInstance polls at the head, so
     * the most recently closed frame is reused first.
     */
    static private final ConcurrentLinkedDeque<Frame> _cache = new ConcurrentLinkedDeque<>();

    static Frame getInstance() throws Exception {
        Frame frame = _cache.poll();
        if (frame == null)
            frame = new Frame();
        return frame;
    }

    long _offset;
    boolean _isAudio;
    boolean _isKeyFrame;
    long _pts;
    long _dts;
    long _clockRate;
    EnhancedByteBuffer _buffer;

    /**
     * Any payload left from an earlier use is closed before the new one is stored, since the frame
     * owns its payload.
     */
    void set(long offset, boolean isAudio, long pts, long dts, long clockRate, EnhancedByteBuffer payload, boolean isKeyFrame) throws Exception {
        _offset = offset;
        _isAudio = isAudio;
        _isKeyFrame = isKeyFrame;
        _pts = pts;
        _dts = dts;
        _clockRate = clockRate;
        if (_buffer != null)
            _buffer.close();
        _buffer = payload;
    }

    @Override
    public long getOffset() {
        return _offset;
    }

    @Override
    public long getPts(int timebase, boolean useUpperClamp) {
        // Converts clock ticks to the given timebase; the rounded form adds half the clock rate
        // first, e.g. pts 5000 at 90000 to timebase 1000 gives 56 instead of 55.
        if (useUpperClamp)
            return (_pts * timebase + _clockRate / 2) / _clockRate;
        return _pts * timebase / _clockRate;
    }

    @Override
    public long getDts(int timebase, boolean useUpperClamp) {
        if (useUpperClamp)
            return (_dts * timebase + _clockRate / 2) / _clockRate;
        return _dts * timebase / _clockRate;
    }

    @Override
    public int copyDataTo(ByteBuffer target, int startOffset) {
        ByteBuffer tempBuffer;
        int len = 0;
        if (_buffer != null && (tempBuffer = _buffer.asByteBuffer()) != null) {
            tempBuffer.position(startOffset);
            target.put(tempBuffer);
            // Reports the bytes from startOffset to the payload limit, the amount put copied; with
            // no payload it stays 0.
            len = _buffer.asByteBuffer().limit() - startOffset;
        }
        return len;
    }

    @Override
    public EnhancedByteBuffer getBuffer() {
        return _buffer;
    }

    @Override
    public void close() throws Exception {
        if (_buffer != null)
            _buffer.close();
        // Once more than 100 frames are pooled, this one is not kept.
        if (_cache.size() > 100)
            return;
        _cache.push(this);
    }

    @Override
    public boolean isAudio() {
        return _isAudio;
    }

    @Override
    public boolean isKeyFrame() {
        return _isKeyFrame;
    }

    @Override
    public String toString() {
        return String.format("%c ts: %f; off: %d; size: %d; %s",
                isAudio() ? 'A' : 'V',
                (double) getDts(1000, true) / 1000,
                _offset,
                _buffer.asByteBuffer().remaining(),
                _isKeyFrame ? "isKF" : "");
    }
}
