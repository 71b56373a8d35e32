package com.alvavia.mediaformats.ubv;

import com.alvavia.media.IFrame;

import java.nio.ByteBuffer;

public interface ICallbacks {
    /**
     * Invoked when a raw UBV packet has been read from the input stream.
     *
     * @param inputStreamOffset The offset within the raw data stream from which the packet was read.
     * @param rawPacket         The read packet (complete with fake r123x headers), exactly as it was read from the input stream.
     */
    void PacketAvailable(long inputStreamOffset, ByteBuffer rawPacket) throws Exception;

    /**
     * Invoked when a packet loss is detected
     *
     * @param trackId        The ID of the track on which the packet loss has been detected
     * @param trackType      The type of the track
     * @param jumpStartValue The counter value just before the packet loss
     * @param jumpEndValue   The counter value just after the packet loss
     */
    void PacketLoss(int trackId, int trackType, int jumpStartValue, int jumpEndValue) throws Exception;

    /**
     * Invoked when an audio frame has been assembled.
     *
     * @param audioFrame A complete Audio Frame. This might contain raw or encoded data, depending on the media type
     */
    void AudioFrameAvailable(IFrame audioFrame) throws Exception;

    /**
     * Invoked when a video frame has been assembled.
     *
     * @param videoFrame A complete Video Frame. This might contain raw or encoded data, depending on the media type
     */
    void VideoFrameAvailable(IFrame videoFrame) throws Exception;

    /**
     * Invoked when a Milestone is read from the data stream.
     *
     * @param inputStreamOffset The offset within the raw data stream from which the packet was read.
     * @param pts               The Milestone timestamp
     * @param bootSource        The source of this milestone
     */
    void MilestoneAvailable(long inputStreamOffset, long pts, int bootSource) throws Exception;

    /**
     * Invoked when a packet of unsupported type is available
     *
     * @param inputStreamOffset The offset within the raw data stream from which the packet was read.
     * @param pts               The presentation timestamp for the current packet.
     * @param dts               The decode timestamp for the current packet.
     * @param clockRate         The clock rate associated with the track ID on which this packet was detected.
     * @param payload           The payload associated with this packet, or null if there is none
     * @param isBeginFragment   true if the current fragment is the first from a continuous series of fragments with the same counter.
     * @param isEndFragment     true if the current fragment is the last from a continuous series of fragments with the same counter.
     */
    void UnknownPayloadAvailable(long inputStreamOffset, long pts, long dts, long clockRate, ByteBuffer payload, boolean isBeginFragment, boolean isEndFragment) throws Exception;

    /**
     * Notification about end of data
     */
    void ParsingComplete() throws Exception;
}
