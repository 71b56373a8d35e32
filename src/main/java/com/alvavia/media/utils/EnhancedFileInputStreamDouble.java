/*
 * Presents one logical byte stream built from segments spread across two files, as listed in a map
 * file of 21-byte records. Each record gives a serial, an offset inside a file, a length, and a
 * flag that picks the primary file when true and the secondary otherwise. Segments are laid end to
 * end in record order, so the logical size is the sum of their lengths. Each segment gets its own
 * single-file reader, positioned at its start. _currentFileElementIndex and _position track the
 * segment and logical byte that come next. Reads that fit in the current segment go straight to
 * its reader, and reads crossing a segment end are gathered by LoadSparseBuffer.
 */
package com.alvavia.media.utils;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

final class EnhancedFileInputStreamDouble implements IEnhancedFileInputStream {

    String _file1Path;
    String _file2Path;
    String _mapPath;
    /**
     * Segments in serial order; each one owns an open single-file reader that close must release.
     */
    ArrayList<FileMapElement> _fileElements;
    int _currentFileElementIndex;
    long _size;
    /**
     * Logical offset across all segments, distinct from each segment reader's file position.
     */
    long _position;
    /**
     * Reused scratch space for reads that cross a segment boundary; it grows but never shrinks.
     */
    ByteBuffer _sparseBuffer = null;
    byte[] _sparseBufferArray = null;

    EnhancedFileInputStreamDouble(String file1Path, String file2Path, String mapPath) throws Exception {
        _file1Path = file1Path;
        _file2Path = file2Path;
        _mapPath = mapPath;
        try {
            // generateMap may throw after it has already opened some segment readers.
            this.generateMap();
        } catch (Exception e) {
            // A corrupted map leaves no segment's channel open.
            if (_fileElements != null) {
                this.close();
            }
            throw e;
        }
        // Every segment reader already sits at its segment's file offset, so logical position 0
        // maps to the start of the first segment.
        _currentFileElementIndex = 0;
        _position = 0L;
    }

    @Override
    public String getPrimaryFilePath() {
        return _file1Path;
    }

    @Override
    public String getSecondaryFilePath() {
        return _file2Path;
    }

    @Override
    public String getMapFilePath() {
        return _mapPath;
    }

    @Override
    public long size() {
        return _size;
    }

    @Override
    public long position() {
        return _position;
    }

    @Override
    public void position(long position) throws Exception {
        int currentIndex = 0;
        int targetIndex = -1;
        for (; currentIndex < _fileElements.size(); currentIndex++) {
            if (_fileElements.get(currentIndex).contains(position)) {
                _fileElements.get(currentIndex).position(position);
                targetIndex = currentIndex;
                break;
            }
        }
        if (targetIndex < 0) {
            throw new IllegalArgumentException("invalid position provided");
        }
        _currentFileElementIndex = targetIndex;
        _position = position;
    }

    @Override
    public boolean isEOF() {
        return _position >= _size;
    }

    @Override
    public boolean readBoolean() throws Exception {
        return this.readByte() != 0;
    }

    @Override
    public byte readByte() throws Exception {
        byte result;
        // After a direct read ends exactly at a segment end, the index is not advanced, so
        // remaining is 0 here; the sparse path then moves on to the next segment and also updates
        // _position.
        if (_fileElements.get(_currentFileElementIndex).remaining() < 1L) {
            LoadSparseBuffer(1);
            result = _sparseBuffer.get();
        } else {
            result = _fileElements.get(_currentFileElementIndex)._file.readByte();
            _position++;
        }
        return result;
    }

    @Override
    public short readShort() throws Exception {
        short result;
        // Example: with 1 byte left in the segment, the short takes that byte plus the first byte
        // of the next segment.
        if (_fileElements.get(_currentFileElementIndex).remaining() < 2L) {
            LoadSparseBuffer(2);
            result = _sparseBuffer.getShort();
        } else {
            result = _fileElements.get(_currentFileElementIndex)._file.readShort();
            _position += 2;
        }
        return result;
    }

    @Override
    public int readInt() throws Exception {
        int result;
        if (_fileElements.get(_currentFileElementIndex).remaining() < 4L) {
            LoadSparseBuffer(4);
            result = _sparseBuffer.getInt();
        } else {
            result = _fileElements.get(_currentFileElementIndex)._file.readInt();
            _position += 4;
        }
        return result;
    }

    @Override
    public long readLong() throws Exception {
        long result;
        if (_fileElements.get(_currentFileElementIndex).remaining() < 8L) {
            LoadSparseBuffer(8);
            result = _sparseBuffer.getLong();
        } else {
            result = _fileElements.get(_currentFileElementIndex)._file.readLong();
            _position += 8;
        }
        return result;
    }

    @Override
    public void read(byte[] buffer) throws Exception {
        this.read(buffer, 0, buffer.length);
    }

    @Override
    public void read(byte[] buffer, int offset, int length) throws Exception {
        // Here the segment's remaining bytes, a long, are compared with the int length.
        if (_fileElements.get(_currentFileElementIndex).remaining() < length) {
            LoadSparseBuffer(length);
            _sparseBuffer.get(buffer, offset, length);
        } else {
            _fileElements.get(_currentFileElementIndex)._file.read(buffer, offset, length);
            _position += length;
        }
    }

    @Override
    public void read(ByteBuffer buffer) throws Exception {
        if (_fileElements.get(_currentFileElementIndex).remaining() < buffer.remaining()) {
            // put copies the sparse buffer's position-to-limit range, which LoadSparseBuffer sets
            // to exactly the requested count.
            LoadSparseBuffer(buffer.remaining());
            buffer.put(_sparseBuffer);
        } else {
            _fileElements.get(_currentFileElementIndex)._file.read(buffer);
            // The single-file read rewinds the buffer to 0, so for a buffer that started at
            // position 0, remaining() again equals the bytes just read.
            _position += buffer.remaining();
        }
        // Rewinds so the caller reads the filled bytes from index 0.
        buffer.position(0);
    }

    @Override
    public void close() throws Exception {
        // Closes every segment reader and empties the list, so a second close does nothing and
        // later reads fail on the empty list.
        for (FileMapElement element : _fileElements) {
            element.close();
        }
        _fileElements.clear();
    }

    @Override
    public void save(String path) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    void generateMap() throws Exception {
        try (FileInputStream mapFile = new FileInputStream(_mapPath)) {
            // DataInputStream reads each record big-endian: an 8-byte serial, an 8-byte offset, a
            // 4-byte length and a 1-byte flag, 21 bytes in all.
            try (DataInputStream in = new DataInputStream(mapFile)) {
                long mapSize = mapFile.getChannel().size();
                // An empty map, or one whose size is not a whole number of records, is rejected
                // before any segment reader is opened.
                if (mapSize <= 0 || mapSize % 21 != 0) {
                    throw new IllegalArgumentException("The map file is corrupted. The file size is wrong");
                }
                long fileElementCount = mapSize / 21;
                _fileElements = new ArrayList<>();
                long absoluteOffset = 0L;
                for (long c = 0; c < fileElementCount; c++) {
                    FileMapElement myElement = new FileMapElement();
                    myElement._serial = in.readLong();
                    // Running sum of the earlier lengths. Example: lengths 100 and 50 give logical
                    // starts 0 and 100 and a size of 150.
                    myElement._absoluteOffset = absoluteOffset;
                    myElement._fileOffset = in.readLong();
                    myElement._length = in.readInt();
                    myElement._complete = in.readBoolean();
                    // Opens a separate reader per segment, even for the same file, and adds it
                    // before validation so the constructor's cleanup can close it on failure.
                    myElement._file = (EnhancedFileInputStreamSingle) EnhancedFileInputStream.getInstance(myElement._complete ? _file1Path : _file2Path);
                    _fileElements.add(myElement);
                    absoluteOffset += myElement._length;
                    // Serials must run 1, 2, 3 and so on, in file order.
                    if (myElement._serial != c + 1) {
                        throw new IllegalArgumentException("The map files is corrupted. Missing serial number detected");
                    }
                    if (myElement._fileOffset < 0) {
                        throw new IllegalArgumentException("The map files is corrupted. Invalid offset detected");
                    }
                    if (myElement._length <= 0) {
                        throw new IllegalArgumentException("The map files is corrupted. Invalid length detected");
                    }
                    // Seeks to the segment's start so that a first direct read begins at the right
                    // byte.
                    myElement._file.position(myElement._fileOffset);
                }
                _size = absoluteOffset;
            }
        }
    }

    /**
     * Fills size bytes across as many segments as needed. Each pass reads what the current segment
     * still holds, then seeks by logical position, which moves the index to the segment that holds
     * the next byte. If the stream runs out before size bytes are read, that seek lands on size()
     * and throws IllegalArgumentException.
     */
    void LoadSparseBuffer(int size) throws Exception {
        if (_sparseBufferArray == null || _sparseBufferArray.length < size) {
            _sparseBufferArray = new byte[size];
            _sparseBuffer = ByteBuffer.wrap(_sparseBufferArray);
        }
        int cumulativeRead = 0;
        while (cumulativeRead != size) {
            int remainingBytesToRead = size - cumulativeRead;
            int newRead = _fileElements.get(_currentFileElementIndex).read(_sparseBufferArray, cumulativeRead, remainingBytesToRead);
            cumulativeRead += newRead;
            // Seeking by logical position also selects the segment that holds it. A read that ends
            // the stream only moves the position, as no segment holds the end.
            if (cumulativeRead == size && this.position() + newRead == _size) {
                _position = _size;
            } else {
                this.position(this.position() + newRead);
            }
        }
        _sparseBuffer.position(0);
        // The limit is set because the array can be longer than this request.
        _sparseBuffer.limit(size);
    }

}
