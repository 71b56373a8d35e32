package com.alvavia.avutils;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.SecureRandom;

public class AVUtils {

    private static final SecureRandom _randomNumberGenerator = new SecureRandom();

    static {
        // Loaded in the static initializer so every native method is bound before first use; if
        // the library cannot be loaded, class initialization fails.
        System.loadLibrary("ubnt_avutils_jni");
    }

    // [native] AVUtils Version
    public static native String version(boolean logging);
    
    // [native] Activate additional internal logging
    public static native void activateInternalLogging(
            boolean activate);
    
    // [native] Returns the description of an error code
    public static native String getErrorDescription(
            long errorCode);
    
    // [native] Sets the full executable avconv path
    public static native long setAvconvPath(
            String fullExecPath);

    /**
     * Native code passes the converted bytes back through Destination.SignalOutputData instead of
     * writing a file.
     */
    private static native long convertTsToMp4Fragment(
            String fileTS, Destination mp4Out);

    /**
     * Convert a TS video to MP4 fragment format
     * @param inputFile TS video file path
     * @param mp4Out Destination stream for the converted output
     * @return 0 => The function succeeded, Otherwise => The function failed & corresponds to an error code
     */
    public static long convertTsToMp4Fragment(
            String inputFile, OutputStream mp4Out) {

        // A null stream returns the generic error code instead of throwing, and native code is
        // never called.
        if (mp4Out == null)
            return getGenericJavaErrorCode();

        return convertTsToMp4Fragment(inputFile, new Destination(mp4Out));
    }

    // [native] Convert a TS video to MP4 fragment format
    /**
     * @param inputFile TS video file path
     * @param outputFile MP4 output video file path
     * @return 0 => The function succeeded, Otherwise => The function failed & corresponds to an error code
     */
    public static native long convertTsToMp4Fragment(
            String inputFile, String outputFile);

    private static native long convertTsToMp4Fragment(
            String[] inputTsFiles, Destination mp4Out);

    /**
     * Convert TS video chunks to a MP4 fragment format stream
     * @param inputTsFiles TS video file paths
     * @param mp4Out Destination stream for the converted output
     * @return 0 => The function succeeded, Otherwise => The function failed & corresponds to an error code
     */
    public static long convertTsToMp4Fragment(
            String[] inputTsFiles, OutputStream mp4Out) {

        // Same null rule as the single-file stream overload.
        if (mp4Out == null)
            return getGenericJavaErrorCode();

        return convertTsToMp4Fragment(inputTsFiles, new Destination(mp4Out));
    }

    // [native] Convert TS video chunks to a single MP4 output file
    public static native long convertTsToMp4Fragment(
            String[] inputTsFiles, String outputFile);

    public static native long convertTsToMp4Fragment(
            String[] inputTsFiles, String[] outputMp4Files);
    
    // [native] Extract a snapshot from the TS video file
    /**
     * @param inputFile TS video file path
     * @param outputFile Snapshot output file path
     * @return 0 => The function succeeded, Otherwise => The function failed & corresponds to an error code
     */
    public static native long extractSnapshot(
            String inputFile, String outputFile);

    /**
     * Extract a snapshot from the TS video file
     * @param inputFile TS video file path
     * @param jpegOut Destination stream for the snapshot
     * @return 0 => The function succeeded, Otherwise => The function failed & corresponds to an error code
     */
    public static long extractSnapshot(
            String inputFile, OutputStream jpegOut) {
        
        // 130 random bits written in base 32 give a file name of at most 26 characters.
        String tempFilePath = "/tmp/" + new BigInteger(130, _randomNumberGenerator).toString(32);
        
        // The native call writes the snapshot to the temp path first; a nonzero code is returned
        // unchanged.
        long error = extractSnapshot(inputFile, tempFilePath);
        if (error != 0)
            return error;
        
        File tempFile = null;
        try {
            tempFile = new File(tempFilePath);            
            Files.copy(tempFile.toPath(), jpegOut);
        }
        catch (Exception ex) {
            // Any copy failure, including a null jpegOut, becomes the generic error code.
            error = getGenericJavaErrorCode();
        }
        
        // Deletion runs whether the copy succeeded or failed; a failed delete is ignored so the
        // earlier result is kept.
        try {
            if (tempFile != null)
                tempFile.delete();
        }
        catch (Exception ex) { 
        }
        
        return error;
    }

    // [native] Free static resources
    public static native void tearDown();
    
    private static native long getGenericJavaErrorCode();

}
