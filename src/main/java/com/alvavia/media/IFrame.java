package com.alvavia.media;

import com.alvavia.media.utils.EnhancedByteBuffer;

import java.nio.ByteBuffer;

/**
 * One frame of media; it is AutoCloseable, so callers close it when finished.
 */
public interface IFrame extends AutoCloseable {

    long getOffset();

    boolean isAudio();

    boolean isKeyFrame();

    long getDts(int timbase, boolean compensated);

    long getPts(int timbase, boolean compensated);

    int copyDataTo(ByteBuffer buffer, int trackIndex);

    EnhancedByteBuffer getBuffer() throws Exception;

}
