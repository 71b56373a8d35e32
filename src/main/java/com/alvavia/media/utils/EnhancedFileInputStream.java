/*
 * Factory for readers: a single path gives a windowed single-file reader, while two data files
 * plus a map file give a reader that joins segments into one logical stream.
 */
package com.alvavia.media.utils;

public abstract class EnhancedFileInputStream implements IEnhancedFileInputStream {

    EnhancedFileInputStream() {
        // Do Nothing...
    }

    public static IEnhancedFileInputStream getInstance(String path) throws Exception {
        return new EnhancedFileInputStreamSingle(path);
    }

    public static IEnhancedFileInputStream getInstance(String file1, String file2, String map) throws Exception {
        return new EnhancedFileInputStreamDouble(file1, file2, map);
    }

}
