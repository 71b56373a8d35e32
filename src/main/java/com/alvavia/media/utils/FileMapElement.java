/*
 * Describes one map segment: a range of _length bytes starting at _fileOffset in a file reader and
 * placed at _absoluteOffset in the logical stream. It turns logical positions into file positions
 * and clips reads at the segment's end.
 */
package com.alvavia.media.utils;

class FileMapElement implements AutoCloseable {

    long _serial;
    long _fileOffset;
    long _absoluteOffset;
    long _length;
    boolean _complete;
    EnhancedFileInputStreamSingle _file;

    boolean isEOF() {
        return _file.position() >= _fileOffset + _length;
    }

    long remaining() {
        return _fileOffset + _length - _file.position();
    }

    boolean contains(long position) {
        return _absoluteOffset <= position && position < _absoluteOffset + _length;
    }

    void position(long position) throws Exception {
        long delta = position - _absoluteOffset;
        _file.position(_fileOffset + delta);
    }

    int read(byte[] buffer, int offset, int length) throws Exception {
        long remaining = remaining();
        // Example: with 3 bytes left in the segment, a request for 8 reads and returns 3.
        int possibleRead = length < remaining ? length : (int) remaining;
        _file.read(buffer, offset, possibleRead);
        return possibleRead;
    }

    @Override
    public void close() throws Exception {
        _file.close();
    }

}
