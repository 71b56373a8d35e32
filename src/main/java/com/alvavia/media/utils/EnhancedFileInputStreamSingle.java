/*
 * Reads a file through a movable window of up to 524288 bytes, aligned to multiples of that size.
 * The window is memory-mapped read-only when possible and otherwise copied into a heap array. The
 * absolute position is the window's start plus the window buffer's position: a seek inside the
 * window only moves that buffer, while a seek outside it loads the aligned window that holds the
 * target. Primitive and bulk reads come straight from the window; when a value straddles the
 * window's end, LoadBorderBuffer joins the tail of one window with the head of the next.
 * Multi-byte values use ByteBuffer's default big-endian order.
 */
package com.alvavia.media.utils;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

final class EnhancedFileInputStreamSingle implements IEnhancedFileInputStream {

    static final int _mapSize = 524288;
    String _filePath = null;
    FileChannel _file = null;
    long _size = -1L;
    /**
     * Set once any window has been read into the heap; from then on, windows ending past
     * Integer.MAX_VALUE skip mapping.
     */
    boolean _doNormalRead = false;
    /**
     * Heap storage reused across windows by ReadBuffer; it grows only when a region is larger.
     */
    byte[] _windowArray = null;
    ByteBuffer _window = null;
    /**
     * File offset of the window's first byte; it is always a multiple of _mapSize.
     */
    long _windowPosition = -1L;
    /**
     * Reusable scratch space for values that straddle two windows; it grows but never shrinks.
     */
    ByteBuffer _borderBuffer = null;
    byte[] _borderBufferArray = null;

    EnhancedFileInputStreamSingle(String path) throws Exception {

        _filePath = path;
        _file = (new FileInputStream(_filePath)).getChannel();
        _size = _file.size();

        _windowPosition = 0L;
        // A file smaller than one window is mapped whole; an empty file gives a zero-length
        // window.
        if (_size < _mapSize) {
            this.Map(_windowPosition, _size);
        } else {
            this.Map(_windowPosition, _mapSize);
        }

        _borderBuffer = null;
    }

    @Override
    public String getPrimaryFilePath() {
        return _filePath;
    }

    @Override
    public String getSecondaryFilePath() {
        return null;
    }

    @Override
    public String getMapFilePath() {
        return null;
    }

    @Override
    public long size() {
        return _size;
    }

    @Override
    public long position() {
        return _windowPosition + _window.position();
    }

    @Override
    public void position(long position) throws Exception {
        // A position equal to the window's end takes the reload path. Example: with window [0,
        // 524288), position 524288 loads the window that starts at 524288.
        if (_windowPosition <= position && position < _windowPosition + _window.limit()) {
            _window.position((int) (position - _windowPosition));
        } else {
            this.LoadWindowContainingPosition(position);
        }
    }

    @Override
    public boolean isEOF() {
        return this.position() >= _size;
    }

    @Override
    public boolean readBoolean() throws Exception {
        return this.readByte() != 0;
    }

    @Override
    public byte readByte() throws Exception {
        // Fewer bytes left than the value's width means the value straddles the window's end.
        if (_window.remaining() < 1) {
            this.LoadBorderBuffer(1);
            return _borderBuffer.get();
        } else {
            return _window.get();
        }
    }

    @Override
    public short readShort() throws Exception {
        if (_window.remaining() < 2) {
            this.LoadBorderBuffer(2);
            return _borderBuffer.getShort();
        } else {
            return _window.getShort();
        }
    }

    @Override
    public int readInt() throws Exception {
        if (_window.remaining() < 4) {
            this.LoadBorderBuffer(4);
            return _borderBuffer.getInt();
        } else {
            return _window.getInt();
        }
    }

    @Override
    public long readLong() throws Exception {
        if (_window.remaining() < 8) {
            this.LoadBorderBuffer(8);
            return _borderBuffer.getLong();
        } else {
            return _window.getLong();
        }
    }

    @Override
    public void read(byte[] buffer) throws Exception {
        this.read(buffer, 0, buffer.length);
    }

    @Override
    public void read(byte[] buffer, int offset, int length) throws Exception {
        if (_window.remaining() >= length) {
            _window.get(buffer, offset, length);
        } else {
            this.LoadBorderBuffer(length);
            _borderBuffer.get(buffer, offset, length);
        }
    }

    @Override
    public void read(ByteBuffer buffer) throws Exception {
        if (_window.remaining() < buffer.remaining()) {
            this.LoadBorderBuffer(buffer.remaining());
            // The border array holds this request's bytes from index 0, so they are copied
            // straight from there.
            buffer.put(_borderBufferArray, 0, buffer.remaining());
        } else {
            int currentLimit = _window.limit();
            // Narrowing the limit for a moment makes put copy exactly buffer.remaining() bytes;
            // the original limit is then restored.
            _window.limit(_window.position() + buffer.remaining());
            buffer.put(_window);
            _window.limit(currentLimit);
        }
        // Rewinds so the caller reads the filled bytes from index 0.
        buffer.position(0);
    }

    @Override
    public void close() throws Exception {
        if (_file != null) {
            _file.close();
        }
    }

    @Override
    public void save(String path) throws Exception {
        throw new UnsupportedOperationException("Operation not supported on a single file");
    }

    void LoadWindowContainingPosition(long position) throws Exception {
        // Rounds down to the window boundary. Example: position 1200000 gives 2 × 524288 =
        // 1048576.
        long windowPosition = (position / _mapSize) * _mapSize;
        if (windowPosition != _windowPosition) {
            _windowPosition = windowPosition;
            // The last window is shorter when fewer than _mapSize bytes remain in the file.
            long mappingSize = _size - _windowPosition;
            if (mappingSize > _mapSize) {
                mappingSize = _mapSize;
            }
            this.Map(_windowPosition, mappingSize);
        }
        _window.position((int) (position - _windowPosition));
    }

    /**
     * Drains the rest of the current window, then reaches the next window by seeking to the
     * current position. At the window's end that seek misses the fast path and loads the next
     * aligned window. The rest must fit in that next window, or get throws
     * BufferUnderflowException. Example: with 3 bytes left, readInt takes 3 bytes here and 1 from
     * the next window.
     */
    void LoadBorderBuffer(int size) throws Exception {
        if (_borderBufferArray == null || _borderBufferArray.length < size) {
            _borderBufferArray = new byte[size];
            _borderBuffer = ByteBuffer.wrap(_borderBufferArray);
        }
        int remainInWindowSize = _window.remaining();
        int remainOutWindowSize = size - remainInWindowSize;
        _window.get(_borderBufferArray, 0, remainInWindowSize);
        this.position(this.position());
        _window.get(_borderBufferArray, remainInWindowSize, remainOutWindowSize);
        _borderBuffer.position(0);
        _borderBuffer.limit(size);
    }

    void Map(long position, long size) throws Exception {
        // After any heap fallback, regions reaching past Integer.MAX_VALUE go straight to a heap
        // read without trying map.
        if (_doNormalRead && position + size > Integer.MAX_VALUE) {
            this.ReadBuffer(position, size);
        } else {
            try {
                _window = _file.map(FileChannel.MapMode.READ_ONLY, position, size);
            } catch (IllegalArgumentException ex) {
                // Fall back to reading the region into a heap buffer
                this.ReadBuffer(position, size);
            }
        }
    }

    void ReadBuffer(long position, long size) throws Exception {
        // The array only grows; the size check applies only when a larger array must be made.
        if (_windowArray == null || _windowArray.length < size) {
            if (size > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Mapped length too long");
            }
            _windowArray = new byte[(int) size];
            _window = ByteBuffer.wrap(_windowArray, 0, (int) size);
        }
        // Rewraps whenever the capacity differs, so the window's capacity equals the region size
        // and position() arithmetic stays within it.
        if (_window.capacity() != size) {
            _window = ByteBuffer.wrap(_windowArray, 0, (int) size);
        }
        _file.position(position);
        _window.position(0);
        _window.limit((int) size);
        _file.read(_window);
        // Rewinds so the window reads from the region's first byte, matching _windowPosition.
        _window.position(0);
        _doNormalRead = true;
    }

}
