/*
 * Describes a media frame that reports its stream offset, audio and key-frame flags, DTS and PTS
 * in a caller-chosen timebase, and can copy out its payload.
 */
package com.alvavia.media;

import com.alvavia.media.utils.EnhancedByteBuffer;

import java.nio.ByteBuffer;

public interface IFrame extends AutoCloseable {

    long getOffset();

    boolean isAudio();

    boolean isKeyFrame();

    long getDts(int timebase, boolean compensated);

    long getPts(int timebase, boolean compensated);

    int copyDataTo(ByteBuffer buffer, int startOffset);

    EnhancedByteBuffer getBuffer() throws Exception;

}
