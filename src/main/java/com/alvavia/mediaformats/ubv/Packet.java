/*
 * Decodes a packet's fixed 8-byte header and works out the packet's full size. Callers fill
 * _header, call init, read the payload size at _payloadSizeOffset into _payloadSize, then either
 * copy the packet into a reused owned buffer with allocateBuffer or view it in place with
 * attachBuffer.
 */
package com.alvavia.mediaformats.ubv;

import com.alvavia.media.utils.EnhancedByteBuffer;

import java.nio.ByteBuffer;

class Packet implements AutoCloseable {
    byte[] _header = new byte[8];

    long _offset;
    int _payloadSizeOffset = 0;
    int _payloadSize;
    int _trackId;
    int _trackType;
    byte _flags;
    byte _clockRateIndex;
    int _counter;
    private EnhancedByteBuffer _enhancedBufferWrapper;
    private ByteBuffer _buffer;

    @Override
    public void close() throws Exception {
        if (_enhancedBufferWrapper != null)
            _enhancedBufferWrapper.close();
        _buffer = null;
    }

    void init(long offset) throws Exception {
        // Rejects headers whose first byte is zero or whose byte 3 is not the XOR of bytes 0 to 2.
        if (_header[0] == 0 || (byte) (_header[0] ^ _header[1] ^ _header[2]) != _header[3])
            throw new Exception("Invalid R123x detected");

        _offset = offset;
        _trackId = (((_header[1]) & 0xFF) << 8) | ((_header[2]) & 0xFF);
        _trackType = Utils.getTrackType(_trackId);

        // Bits 1-3 of byte 4 become index bits 0-2 and bits 6-7 become bits 4-5, and bit 3 is set
        // only when the masked clock-rate bits equal 1; e.g. byte 4 = 0x80 without that flag gives
        // index 32 and a size field at offset 12.
        int headerLengthIndex = (_header[4] & 0xE) >> 1 | (_header[4] & 0xC0) >> 2;
        int clockRateFlag = ((_header[5] & Utils.FLAGS_CLOCK_RATE_MASK) == 1) ? 1 : 0;

        _payloadSizeOffset = Parser._headerSizes[headerLengthIndex | (clockRateFlag << 3)];
        if (_payloadSizeOffset < 0)
            throw new Exception("Invalid R123x detected");
        _flags = _header[4];
        _clockRateIndex = (byte) (_header[5] & Utils.FLAGS_CLOCK_RATE_MASK);
        _counter = (((_header[6]) & 0xFF) << 8) | ((_header[7]) & 0xFF);
    }

    int getTotalSize() {
        // Header up to the size field, the 4-byte size field, the payload padded to a multiple of
        // 4, then 4 bytes per unit of the packet-size flag bits; e.g. offset 12 and payload 10
        // give 12+4+10+2 = 28 before that last term.
        return _payloadSizeOffset + 4 + _payloadSize +
                ((_payloadSize & 3) == 0 ? 0 : 4 - (_payloadSize & 3)) +
                ((_header[4] & Utils.FLAGS_HAS_PACKET_SIZE) << 2);
    }

    ByteBuffer allocateBuffer() throws Exception {
        int totalSize = getTotalSize();
        // The buffer is replaced only when too small; otherwise it is rewound and limited to this
        // packet's size.
        if (_enhancedBufferWrapper == null || _enhancedBufferWrapper.asByteBuffer().capacity() < totalSize) {
            if (_enhancedBufferWrapper != null) {
                _enhancedBufferWrapper.close();
            }
            _enhancedBufferWrapper = new EnhancedByteBuffer(totalSize);
        }
        else {
            _enhancedBufferWrapper.asByteBuffer().position(0);
            _enhancedBufferWrapper.asByteBuffer().limit(totalSize);
        }
        _buffer = _enhancedBufferWrapper.asByteBuffer();
        return _buffer;
    }

    ByteBuffer getBuffer() {
        return _buffer;
    }

    /**
     * The slice shares the caller's bytes without copying, and the source position moves past the
     * packet so the next read starts there.
     */
    void attachBuffer(ByteBuffer buffer, int offset) {
        buffer.position(offset);
        _buffer = buffer.slice();
        _buffer.limit(getTotalSize());

        buffer.position(offset + getTotalSize());
    }
}
