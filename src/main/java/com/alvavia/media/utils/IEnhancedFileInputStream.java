/*
 * Random-access reader contract: a seekable position within size(), reads of primitives and byte
 * ranges that advance that position, and the paths behind the stream; the single-file reader
 * returns null for the secondary and map paths.
 */
package com.alvavia.media.utils;

import java.nio.ByteBuffer;

public interface IEnhancedFileInputStream extends AutoCloseable {

    String getPrimaryFilePath();

    String getSecondaryFilePath();

    String getMapFilePath();

    long size();

    long position();

    void position(long position) throws Exception;

    boolean isEOF();

    boolean readBoolean() throws Exception;

    byte readByte() throws Exception;

    short readShort() throws Exception;

    int readInt() throws Exception;

    long readLong() throws Exception;

    void read(byte[] buffer) throws Exception;

    void read(byte[] buffer, int offset, int length) throws Exception;

    void read(ByteBuffer buffer) throws Exception;

    void save(String path) throws Exception;

}
