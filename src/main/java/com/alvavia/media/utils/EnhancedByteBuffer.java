/*
 * Wraps a direct ByteBuffer drawn from static pools, one per power-of-two size class from 1024 to
 * 8388608 bytes; a larger request gets an exact-size direct buffer that is never pooled. Content
 * always lies between position and limit, and the limit is set to the requested length rather than
 * the capacity. copyData and appendData fetch a buffer of the needed class, while close and a
 * growing append hand the old buffer back to its pool. The pools are concurrent deques shared by
 * all threads, but an instance has no locking of its own.
 */
package com.alvavia.media.utils;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedDeque;

public final class EnhancedByteBuffer implements AutoCloseable {

    // ================================================================================================================
    // Static Global(Class Level) Members.

    private static final ConcurrentLinkedDeque<ByteBuffer> _queue1k = new ConcurrentLinkedDeque<>();
    private static final ConcurrentLinkedDeque<ByteBuffer> _queue2k = new ConcurrentLinkedDeque<>();
    private static final ConcurrentLinkedDeque<ByteBuffer> _queue4k = new ConcurrentLinkedDeque<>();
    private static final ConcurrentLinkedDeque<ByteBuffer> _queue8k = new ConcurrentLinkedDeque<>();
    private static final ConcurrentLinkedDeque<ByteBuffer> _queue16k = new ConcurrentLinkedDeque<>();
    private static final ConcurrentLinkedDeque<ByteBuffer> _queue32k = new ConcurrentLinkedDeque<>();
    private static final ConcurrentLinkedDeque<ByteBuffer> _queue64k = new ConcurrentLinkedDeque<>();
    private static final ConcurrentLinkedDeque<ByteBuffer> _queue128k = new ConcurrentLinkedDeque<>();
    private static final ConcurrentLinkedDeque<ByteBuffer> _queue256k = new ConcurrentLinkedDeque<>();
    private static final ConcurrentLinkedDeque<ByteBuffer> _queue512k = new ConcurrentLinkedDeque<>();
    private static final ConcurrentLinkedDeque<ByteBuffer> _queue1024k = new ConcurrentLinkedDeque<>();
    private static final ConcurrentLinkedDeque<ByteBuffer> _queue2048k = new ConcurrentLinkedDeque<>();
    private static final ConcurrentLinkedDeque<ByteBuffer> _queue4096k = new ConcurrentLinkedDeque<>();
    private static final ConcurrentLinkedDeque<ByteBuffer> _queue8192k = new ConcurrentLinkedDeque<>();
    /**
     * A buffer is pushed back only while its pool holds fewer than this many; any extra buffer is
     * dropped.
     */
    private static final int _maxQueueSize = 4;

    // ================================================================================================================
    // Member Data.

    private ConcurrentLinkedDeque<ByteBuffer> _queue = null;
    /**
     * Capacity is the size-class size and may exceed the limit; appendData uses that spare room to
     * grow in place.
     */
    private ByteBuffer _buffer = null;

    // ================================================================================================================
    // Public Instance(Object Leve) Methods.

    public EnhancedByteBuffer(int capacity) {
        // Example: a capacity of 3000 picks the 4096 class, so the buffer has capacity 4096 and
        // limit 3000.
        int poolId = getQueueSize(capacity);
        _queue = getQueue(poolId);
        _buffer = getBuffer(_queue, poolId, capacity);
    }

    public EnhancedByteBuffer(ByteBuffer buffer) throws Exception {
        // Consumes the source's remaining bytes; close inside copyData does nothing here because
        // both fields are still null.
        this.copyData(buffer);
    }

    public void copyData(ByteBuffer buffer) throws Exception {
        // Releases the previous buffer first, so calling copyData again on a live instance does
        // not strand a pooled buffer.
        this.close();
        int poolId = getQueueSize(buffer.remaining());
        _queue = getQueue(poolId);
        _buffer = getBuffer(_queue, poolId, buffer.remaining());
        // put advances the source's position to its limit.
        _buffer.put(buffer);
        // Rewinds so readers see the copied bytes from index 0 up to the requested length.
        _buffer.position(0);
    }

    /**
     * Returns the live pooled buffer, not a copy; after close or a growing append it may be handed
     * to another instance, so callers must not keep it.
     */
    public ByteBuffer asByteBuffer() {
        return _buffer;
    }

    public void appendData(ByteBuffer contentToAppend) {
        // Compaction drops the already-read bytes before position, so the content starts at index
        // 0 before any room is measured.
        this.compact();
        // Example: a 1024-class buffer holding 600 bytes takes a 300-byte append in place (limit
        // 900), while a 500-byte append needs 1100 bytes and moves to the 2048 class.
        if (_buffer.capacity() - _buffer.limit() >= contentToAppend.remaining()) {
            int position = _buffer.position();
            _buffer.position(_buffer.limit());
            _buffer.limit(_buffer.limit() + contentToAppend.remaining());
            _buffer.put(contentToAppend);
            _buffer.position(position);
        } else {
            // After compact, _buffer's position is 0, so remaining() is the whole current content.
            int newLength = _buffer.remaining() + contentToAppend.remaining();
            int poolId = getQueueSize(newLength);
            ConcurrentLinkedDeque<ByteBuffer> newQueue = getQueue(poolId);
            ByteBuffer newBuffer = getBuffer(newQueue, poolId, newLength);
            // Limiting to the old length makes the first put fill exactly the front of the new
            // buffer.
            newBuffer.limit(_buffer.remaining());
            newBuffer.put(_buffer);    // We do not need to move the position because it is back to zero when getBuffer is called.
            newBuffer.limit(newLength);
            newBuffer.put(contentToAppend);
            newBuffer.position(0);
            // The old buffer goes back to its own pool; getBuffer resets position and limit when
            // it is reused.
            releaseBuffer(_queue, _buffer);
            _queue = newQueue;
            _buffer = newBuffer;
        }
    }

    /**
     * ByteBuffer.compact moves the unread bytes to the front and leaves position at their count
     * with limit at capacity; the next two lines switch back to read mode. Example: position 100
     * and limit 600 become position 0 and limit 500.
     */
    public void compact() {
        if (_buffer == null) {
            return;
        }
        _buffer.compact();
        _buffer.limit(_buffer.position());
        _buffer.position(0);
    }

    @Override
    public void close() throws Exception {
        // A second close only releases nulls, which releaseBuffer ignores; after close, only
        // copyData makes the instance usable again.
        releaseBuffer(_queue, _buffer);
        _queue = null;
        _buffer = null;
    }

    // ================================================================================================================
    // Static(class level) Members.

    private static ConcurrentLinkedDeque<ByteBuffer> getQueue(int size) {
        // Accepts only the exact class sizes returned by getQueueSize; any other value, including
        // -1, yields null, which means unpooled.
        switch (size) {
            case 1024:
                return _queue1k;
            case 2048:
                return _queue2k;
            case 4096:
                return _queue4k;
            case 8192:
                return _queue8k;
            case 16384:
                return _queue16k;
            case 32768:
                return _queue32k;
            case 65536:
                return _queue64k;
            case 131072:
                return _queue128k;
            case 262144:
                return _queue256k;
            case 524288:
                return _queue512k;
            case 1048576:
                return _queue1024k;
            case 2097152:
                return _queue2048k;
            case 4194304:
                return _queue4096k;
            case 8388608:
                return _queue8192k;
        }
        return null;
    }

    /**
     * Rounds a length up to the smallest class that holds it: 1025 gives 2048, 0 or a negative
     * value gives 1024, and anything above 8388608 gives -1.
     */
    private static int getQueueSize(int capacity) {
        int size;
        if (capacity <= 1_024) {
            size = 1024;
        } else if (1_024 < capacity && capacity <= 2_048) {
            size = 2_048;
        } else if (2_048 < capacity && capacity <= 4_096) {
            size = 4_096;
        } else if (4_096 < capacity && capacity <= 8_192) {
            size = 8_192;
        } else if (8_192 < capacity && capacity <= 16_384) {
            size = 16_384;
        } else if (16_384 < capacity && capacity <= 32_768) {
            size = 32_768;
        } else if (32_768 < capacity && capacity <= 65_536) {
            size = 65_536;
        } else if (65_536 < capacity && capacity <= 131_072) {
            size = 131_072;
        } else if (131_072 < capacity && capacity <= 262_144) {
            size = 262_144;
        } else if (262_144 < capacity && capacity <= 524_288) {
            size = 524_288;
        } else if (524_288 < capacity && capacity <= 1_048_576) {
            size = 1_048_576;
        } else if (1_048_576 < capacity && capacity <= 2_097_152) {
            size = 2_097_152;
        } else if (2_097_152 < capacity && capacity <= 4_194_304) {
            size = 4_194_304;
        } else if (4_194_304 < capacity && capacity <= 8_388_608) {
            size = 8_388_608;
        } else {
            size = -1;
        }
        return size;
    }

    private static ByteBuffer getBuffer(ConcurrentLinkedDeque<ByteBuffer> queue, int queueSize, int requestedSize) {
        if (queue == null) {
            // Unpooled buffers are sized exactly to the request.
            return ByteBuffer.allocateDirect(requestedSize);
        }
        ByteBuffer buffer = queue.poll();
        if (buffer == null) {
            // New pooled buffers get the full class capacity so they can serve any request in that
            // class later.
            buffer = ByteBuffer.allocateDirect(queueSize);
        }
        // A polled buffer keeps whatever position and limit it had when released, so both are
        // reset here.
        buffer.position(0);
        buffer.limit(requestedSize);
        return buffer;
    }

    private static void releaseBuffer(ConcurrentLinkedDeque<ByteBuffer> queue, ByteBuffer buffer) {
        // Unpooled buffers, and buffers arriving when the pool is already full, are not kept; push
        // adds at the head, so poll reuses the most recently released buffer first.
        if (queue != null && buffer != null && queue.size() < _maxQueueSize) {
            queue.push(buffer);
        }
    }

}
