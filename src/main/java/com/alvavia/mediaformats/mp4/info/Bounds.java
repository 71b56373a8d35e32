/*
 * Locates a fixed-width numeric field inside the MP4 file by byte offset and size, and reads,
 * writes or shifts that field in place through a RandomAccessFile. The box classes keep one Bounds
 * for each field they may print or rewrite.
 */
package com.alvavia.mediaformats.mp4.info;

public class Bounds {

    long _offset, _size;

    public long getOffset() { return _offset; }
    public long getSize() { return _size; }

    public String toString() {
        try {
            return toString(null);
        } catch (Exception e) {
        }
        return "";
    }

    public String toString(java.io.RandomAccessFile f) throws Exception {
        return (f != null && (_size == 4 || _size == 8))
                ? "" + _offset + "/" + _size + ": " + readLong(f)
                : "" + _offset + "/" + _size;
    }

    void offset(long value) { _offset += value; }

    void writeLong(java.io.RandomAccessFile f, long value) throws Exception {
        f.getChannel().position(_offset);
        switch ((int)_size) {
            case 4: f.writeInt((int)value); break;
            case 8: f.writeLong(value); break;
            default: throw new Exception("Invalid bounds size");
        }
    }

    long readLong(java.io.RandomAccessFile f) throws Exception {
        f.getChannel().position(_offset);
        switch ((int)_size) {
            // The mask keeps a 4-byte field unsigned, so the bytes FF FF FF FF read as 4294967295
            // rather than -1.
            case 4: return f.readInt() & 0xFFFFFFFFL;
            case 8: return f.readLong();
            default: throw new Exception("Invalid bounds size");
        }
    }
}
