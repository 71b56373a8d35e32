package com.alvavia;

import java.io.File;

/**
 * Test helper: makes short H.264 plus AAC files with ffmpeg from its lavfi test sources.
 */
public class TestMedia {

    /** Writes seconds of test video and sound to dir/name, with the given output options. */
    public static File make(File dir, String name, int seconds, String... options) throws Exception {
        File out = new File(dir, name);
        java.util.List<String> command = new java.util.ArrayList<>(java.util.Arrays.asList(
                "ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25",
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100", "-t", "" + seconds,
                "-c:v", "libx264", "-g", "25", "-c:a", "aac"));
        command.addAll(java.util.Arrays.asList(options));
        command.add(out.getPath());
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0)
            throw new IllegalStateException("ffmpeg failed for " + name);
        return out;
    }
}
