package com.alvavia.mediaformats.mp4;

import com.alvavia.mediaformats.mp4.info.Bounds;
import com.alvavia.mediaformats.mp4.info.Info;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Helpers for joining fragmented MP4 files; error codes and their descriptions come from native
 * code.
 */
public class Utils {

    static {
        // The native methods below live in the same library as Parser's.
        System.loadLibrary("ubnt_mp4parser_jni");
    }

    public static native String getErrorDescription(long errorCode);

    // Concatenates specified fragmented mp4 files.
    // Returns the number of bytes copied on success, error code otherwise.
    public static long concatenateFMp4(String[] mp4files, String output, boolean adjustDecodeTime) {
        // No input is not an error: it returns 0 without creating the output file.
        if (mp4files == null || mp4files.length == 0)
            return 0;

        long payloadSize = 0, result;
        boolean headerWritten = false;
        // One buffer is shared by every copy call instead of being allocated per file.
        byte[] buffer = new byte[32768];
        InfoWrapper fileInfo;
        Info superInfo = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {

            // Open output file
            fos = new FileOutputStream(output);
            for (String file : mp4files) {

                // Get info bounds
                fileInfo = getFmp4Info(file);
                // Any open stream is still closed by the finally block.
                if (fileInfo._errorCode != 0)
                    return fileInfo._errorCode;

                // Open input file
                fis = new FileInputStream(file);

                // Copy header if necessary
                if (!headerWritten) {
                    // Only the first file's header is written; later files add only payload, so
                    // their track layout must match, which Info.append checks.
                    result = copy(fis, fos, fileInfo._info.getHeader(), buffer);
                    if (result < 0)
                        return getGenericJavaErrorCode();
                    // Header bytes are counted too, so the result is the total size written.
                    payloadSize += result;
                    headerWritten = true;
                }

                // Copy payload
                result = copy(fis, fos, fileInfo._info.getPayload(), buffer);
                if (result < 0)
                    return getGenericJavaErrorCode();
                payloadSize += result;

                // Update super info
                if (superInfo == null)
                    superInfo = fileInfo._info;
                else
                    superInfo.append(fileInfo._info);

                // Close input stream
                fis.close();
                // Cleared so the finally block does not close it a second time.
                fis = null;
            }

            // Close output stream
            fos.close();
            // The output must be closed and flushed before superInfo.adjust reopens it by path to
            // patch fields in place.
            fos = null;

            // Adjust super info on final output file
            if (superInfo == null)
                return getGenericJavaErrorCode();
            else
                superInfo.adjust(output, adjustDecodeTime);

            // Return the total number of bytes copied
            return payloadSize;
        } catch (Exception e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
        // Reached only after an exception; every exception maps to the generic error code.
        return getGenericJavaErrorCode();
    }

    private static native long getGenericJavaErrorCode();

    // Obtains specified fragmented mp4 file information.
    // Returns a wrapper holding parsed information, or an error code on failure.
    private static InfoWrapper getFmp4Info(String file) {

        // Never returns null: either _errorCode is nonzero or _info is set.
        InfoWrapper result = new InfoWrapper();
        Parser parser = null;
        try {

            // Feed the file
            parser = new Parser();
            result._errorCode = parser.feedFile(file);

            // If failed, set error code
            if (result._errorCode != 0)
                return result;

            // Acquire the result
            result._info = parser.getInfo();
            if (result._info == null) {
                result._errorCode = getGenericJavaErrorCode();
            }
        }
        catch (Exception e) {
            result._errorCode = getGenericJavaErrorCode();
            result._info = null;
        }
        finally {
            if (parser != null) {
                // The parser is released on every path, including after a failure.
                parser.release();
            }
        }

        return result;
    }

    // Move FileInputStream's current position to the given Bounds,
    // and reads out to given OutputStream.
    // Returns the amount of bytes read, or negative value on error.
    private static long copy(FileInputStream in, OutputStream out, Bounds b, byte[] buffer) {
        // Seeks to the absolute offset, so the stream's current position does not matter.
        try {
            if (buffer == null)
                buffer = new byte[32768];
            long to_read, done = 0;
            in.getChannel().position(b.getOffset());
            while (done != b.getSize()) {
                to_read = b.getSize() - done;
                // Reads in buffer-sized chunks, which keeps the int cast in range; 70000 bytes
                // with a 32768 buffer go as 32768, 32768 and 4464.
                if (to_read > buffer.length)
                    to_read = buffer.length;
                if (in.readNBytes(buffer, 0, (int)to_read) != to_read)
                    return -1;
                out.write(buffer, 0, (int)to_read);
                done += to_read;
            }
            return b.getSize();
        } catch (Exception e) { }
        return -1;
    }


}
