/*
 * Reassembles one track's payloads from a stream of packets, fed in stream order to process. Each
 * call checks the 16-bit packet counter for gaps, reads timing and size fields starting at buffer
 * offset 8, and appends the packet's chunk to the payload being built. A BEGIN packet starts a new
 * buffer sized to the announced total, and process returns true once an END packet has filled it
 * exactly. Counter, clock rate, timestamps and the open buffer persist between calls as shared
 * state.
 */
package com.alvavia.mediaformats.ubv;

import com.alvavia.media.utils.EnhancedByteBuffer;

import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;

/**
 * The _current fields describe the payload being assembled or just completed, and stay readable
 * after process returns true.
 */
class Track {
    int _id;
    int _type;

    int _currentCounter;
    int _counterJumpStart;
    int _currentClockRate;
    long _currentDts;
    int _currentCts;
    boolean _currentContextBegin;
    boolean _currentContextEnd;
    long _currentPayloadStartOffset;
    EnhancedByteBuffer _currentPayload;

    Track(int id, int type) {
        this._id = id;
        this._type = type;
        this._currentCounter = -1;
        this._counterJumpStart = -1;
        this._currentClockRate = -1;
        this._currentDts = -1;
        this._currentCts = -1;
        this._currentContextBegin = false;
        this._currentPayloadStartOffset = -1;
        this._currentPayload = null;
    }

    boolean process(Packet packet)  throws Exception {
        if(_type != Utils.TRACK_TYPE_MILESTONE) {
            // Counters wrap at 16 bits, so after 65535 the next expected value is 0; milestone
            // tracks skip this check entirely.
            if(_currentCounter < 0) _counterJumpStart = -1;
            else {
                if(packet._counter != ((_currentCounter + 1) & 0xffff)) {
                    // On a gap, the last good counter is recorded and any half-built payload is
                    // discarded, so later chunks are ignored until the next BEGIN.
                    _counterJumpStart = _currentCounter;
                    if(_currentPayload != null) {
                        _currentPayload.close();
                        _currentPayload = null;
                    }
                } else _counterJumpStart = -1;
            }
        }
        _currentCounter = packet._counter;

        ByteBuffer packetBuffer = packet.getBuffer();
        packetBuffer.position(8);

        int payloadSize;
        if((packet._flags & Utils.FLAGS_BEGIN) != 0) {
            if(_currentPayload != null) {
                _currentPayload.close();
                _currentPayload = null;
            }
            _currentContextBegin = (packet._flags & Utils.FLAGS_CONTEXT_BEGIN) != 0;
            _currentContextEnd   = (packet._flags & Utils.FLAGS_CONTEXT_END)   != 0;
            _currentPayloadStartOffset = packet._offset;
            // Index 1 means the clock rate travels inline as an int ahead of the DTS; either way
            // the rate is only updated when a DTS is present, otherwise the previous rate is kept.
            if(packet._clockRateIndex == 1) {
                if((packet._flags & Utils.FLAGS_HAS_DTS) != 0) _currentClockRate = packetBuffer.getInt();
            } else {
                if((packet._flags & Utils.FLAGS_HAS_DTS) != 0)
                    _currentClockRate = Utils.getClockRate(packet._clockRateIndex);
            }

            if((packet._flags & Utils.FLAGS_HAS_DTS) != 0) {
                // DTS is 8 bytes with LONG_DTS, else 4; CTS defaults to 0 when a DTS exists
                // without one, and both are -1 when there is no DTS.
                if((packet._flags & Utils.FLAGS_LONG_DTS) != 0) _currentDts = packetBuffer.getLong();
                else _currentDts = packetBuffer.getInt();

                if((packet._flags & Utils.FLAGS_HAS_CTS) != 0) _currentCts = packetBuffer.getInt();
                else                                           _currentCts = 0;
            } else {
                _currentDts = -1;
                _currentCts = -1;
            }
            // the total payload size comes first; a packet that does not end the payload also carries its own chunk size
            int totalPayloadSize = packetBuffer.getInt();
            if(totalPayloadSize < 0)
                throw new StreamCorruptedException("Invalid payload size detected");

            if((packet._flags & Utils.FLAGS_END) != 0) payloadSize = totalPayloadSize;
            else payloadSize = packetBuffer.getInt();
            // The buffer's remaining space counts down as chunks arrive, e.g. total 100 takes 60
            // then 40 to reach zero.
            _currentPayload = new EnhancedByteBuffer(totalPayloadSize);
        } else {
            // Continuation packets carry only their chunk size.
            payloadSize = packetBuffer.getInt();
        }
        if(_currentPayload != null) {
            ByteBuffer payloadBuffer = _currentPayload.asByteBuffer();
            // The chunk must be non-negative, fit inside this packet and fit in the space left in
            // the payload.
            if(payloadSize < 0 || payloadSize > packetBuffer.remaining() || payloadBuffer.remaining() < payloadSize)
                throw new StreamCorruptedException("Invalid payload size detected");

            int limit = packetBuffer.limit();
            // Narrowing the limit makes put copy exactly payloadSize bytes; the original limit is
            // restored afterwards.
            packetBuffer.limit(packetBuffer.position() + payloadSize);
            payloadBuffer.put(packetBuffer);
            packetBuffer.limit(limit);
        }

        // END on a track with no open payload (after a gap) returns false instead of failing.
        if((packet._flags & Utils.FLAGS_END) != 0 && _currentPayload != null) {
            ByteBuffer payloadBuffer = _currentPayload.asByteBuffer();
            if(payloadBuffer.remaining() != 0)
                throw new StreamCorruptedException("Payload is not complete");

            return true;
        }

        return false;
    }
}
