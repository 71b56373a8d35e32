package com.alvavia.mediaformats.ubv;

import com.alvavia.media.utils.EnhancedByteBuffer;

import java.nio.ByteBuffer;

/**
 * A UBV parser that extracts Audio and Video frames from the data
 * without knowledge of the media file complete properties.
 * The operation of this parser is event-based: every retrieved Audio or
 * Video frame is signaled via event callbacks.
 *
 */
class ParserData extends Parser {
    EnhancedByteBuffer _leftovers = null;
    Packet _packet = new Packet();

    private Packet readPacketInternal(ByteBuffer buffer) throws Exception {
        if (buffer.remaining() < 8)
            return null;

        int offset = buffer.position();
        buffer.get(_packet._header);
        _packet.init(offset);

        buffer.position(offset);
        if (buffer.remaining() < _packet._payloadSizeOffset + 4)
            return null;

        buffer.position(offset + _packet._payloadSizeOffset);
        _packet._payloadSize = buffer.getInt();
        buffer.position(offset);
        if (_packet._payloadSize < 0 || _packet.getTotalSize() < 0)
            throw new Exception("Invalid R123x detected");

        if (buffer.remaining() < _packet.getTotalSize())
            return null;

        _packet.attachBuffer(buffer, offset);

        return _packet;
    }

    private void feedDataInternal(ByteBuffer data) throws Exception {
        Packet p;
        while ((p = readPacketInternal(data)) != null)
            processPacket(p);
    }

    /**
     * Dumps raw UBV data into the layer
     *
     * @param data The data buffer to parse UBV from
     */
    public void feedData(ByteBuffer data) throws Exception {
        if (_leftovers == null || _leftovers.asByteBuffer().remaining() == 0) {
            feedDataInternal(data);
            if (data.remaining() > 0) {
                if (_leftovers == null)
                    _leftovers = new EnhancedByteBuffer(data);
                else
                    _leftovers.appendData(data);
            }
            return;
        }

        // So there is unused data from a previous call to this function. Work on it too
        _leftovers.appendData(data);
        feedDataInternal(_leftovers.asByteBuffer());
    }

    /**
     * Get the timespan for this recorded file
     *
     * @return A TimeSpan class containing the minimum and maximum timestamps
     */
    public TimeSpan getTimeSpan() throws Exception {
        throw new UnsupportedOperationException("UBV direct data doesn\'t have timestamping bounds.");
    }

    /**
     * Sets the internal data read pointer to accommodate a specific UTC timestamp
     *
     * @param utcMillisSinceEpoch The UTC time (as milliseconds since epoch) to seek to
     */
    public void seek(long utcMillisSinceEpoch) throws Exception {
        throw new UnsupportedOperationException("UBV direct data doesn\'t support seeking");
    }

    @Override
    void closeInternalResources() throws Exception {
        try (EnhancedByteBuffer leftovers = _leftovers;
             Packet p = _packet) {
        }
    }

    @Override
    Packet readPacket() throws Exception {
        return (_leftovers == null) ? null : readPacketInternal(_leftovers.asByteBuffer());
    }
}
