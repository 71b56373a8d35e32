/*
 * Converts two short MPEG-TS clips to fragmented MP4 with AVUtils, takes JPEG snapshots from them,
 * and checks the error codes through getErrorDescription. Both clips are made once for the class
 * in a shared temporary folder, and every test reads them. MP4 results go either to a path or to
 * an OutputStream, and read() checks both kinds the same way through mp4.Parser. AVUtils.tearDown
 * runs after each test, so a custom avconv path set in one test does not carry into the next.
 */
package com.alvavia.avutils;

import com.alvavia.TestMedia;
import com.alvavia.mediaformats.mp4.Parser;
import com.alvavia.mediaformats.mp4.Track;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import static org.junit.Assert.*;

public class AVUtilsTest {
    @ClassRule
    public static TemporaryFolder _tmp = new TemporaryFolder();
    /**
     * Set once in makeFiles and only read after that; each clip lasts two seconds at the 25 fps of
     * the ffmpeg test source.
     */
    static File _first, _second;

    @BeforeClass
    public static void makeFiles() throws Exception {
        _first = TestMedia.make(_tmp.getRoot(), "first.ts", 2);
        // The output offset starts the second clip's timestamps at two seconds, where the first
        // clip ends, so joining the pair gives one four-second stream.
        _second = TestMedia.make(_tmp.getRoot(), "second.ts", 2, "-output_ts_offset", "2");
    }

    @After
    public void tearDown() {
        // Runs after every test; reportsErrorsAsDescribedCodes points avconv at a script that
        // always fails, and this reset keeps later tests on the default program.
        AVUtils.tearDown();
    }

    File file(String name) {
        return new File(_tmp.getRoot(), name);
    }

    /** Checks the fragmented MP4 layout; returns the track types and video frame count that mp4.Parser reads. */
    static String read(byte[] mp4) {
        // An MP4 box starts with a four-byte size and then a four-byte type, so bytes 4 to 8 hold
        // the type of the first box.
        assertEquals("ftyp", new String(mp4, 4, 4));
        // ISO-8859-1 turns each byte into exactly one char, so a plain substring search finds the
        // moof type bytes wherever they sit; any moof marks the output as fragmented.
        assertTrue(new String(mp4, java.nio.charset.StandardCharsets.ISO_8859_1).contains("moof"));
        Parser parser = new Parser();
        try {
            // Zero means the whole buffer was parsed.
            assertEquals(0, parser.feedCompleteData(mp4, 0, mp4.length));
            Map<Integer, Track> tracks = parser.getTracks(false);
            // Track 1 is the video and track 2 the audio; a two-second clip gives TRACKS + "50".
            return tracks.get(1).getType() + " " + tracks.get(2).getType() + " " + tracks.get(1).getFramesCount();
        } finally {
            // Runs in finally so the parser is released even when an assertion above fails.
            parser.release();
        }
    }

    /**
     * Expected read() results are this prefix followed by the video frame count.
     */
    static final String TRACKS = Track.TRACK_TYPE_H264 + " " + Track.TRACK_TYPE_AAC + " ";

    @Test
    public void convertsTsToFragmentedMp4() throws Exception {
        assertNotNull(AVUtils.version(false));
        File out = file("one.mp4");
        assertEquals(0, AVUtils.convertTsToMp4Fragment(_first.getPath(), out.getPath()));
        // Two seconds at 25 fps is 50 video frames.
        assertEquals(TRACKS + "50", read(Files.readAllBytes(out.toPath())));

        // The stream form must give the same bytes' worth of tracks and frames as the file form.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        assertEquals(0, AVUtils.convertTsToMp4Fragment(_first.getPath(), stream));
        assertEquals(TRACKS + "50", read(stream.toByteArray()));

        String[] both = {_first.getPath(), _second.getPath()};
        assertEquals(0, AVUtils.convertTsToMp4Fragment(both, out.getPath()));
        // Both clips joined into one output: 2 × 50 = 100 frames.
        assertEquals(TRACKS + "100", read(Files.readAllBytes(out.toPath())));
        // Without the reset the second conversion would be appended after the first output in the
        // same stream.
        stream.reset();
        assertEquals(0, AVUtils.convertTsToMp4Fragment(both, stream));
        assertEquals(TRACKS + "100", read(stream.toByteArray()));

        String[] outputs = {file("a.mp4").getPath(), file("b.mp4").getPath()};
        // One output per input, so b.mp4 holds only the second clip and has 50 frames.
        assertEquals(0, AVUtils.convertTsToMp4Fragment(both, outputs));
        assertEquals(TRACKS + "50", read(Files.readAllBytes(file("b.mp4").toPath())));
    }

    @Test
    public void reportsErrorsAsDescribedCodes() throws Exception {
        // A missing input is reported as a failed avconv run.
        long code = AVUtils.convertTsToMp4Fragment(file("missing.ts").getPath(), file("x.mp4").getPath());
        assertEquals("The avconv program failed", AVUtils.getErrorDescription(code));
        // An empty output array for one input gives the invalid-argument code.
        code = AVUtils.convertTsToMp4Fragment(new String[]{_first.getPath()}, new String[0]);
        assertEquals("Invalid argument", AVUtils.getErrorDescription(code));
        code = AVUtils.convertTsToMp4Fragment(_first.getPath(), (OutputStream) null);
        assertEquals("Generic error", AVUtils.getErrorDescription(code));
        // Every write throws; the conversion must turn that into the output-callback code and
        // return it, since an escaping exception would fail this test.
        OutputStream failing = new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        };
        code = AVUtils.convertTsToMp4Fragment(_first.getPath(), failing);
        assertEquals("The output callback failed", AVUtils.getErrorDescription(code));

        // A path to a file that is not executable is rejected when it is set.
        code = AVUtils.setAvconvPath(_first.getPath());
        assertEquals("The avconv program was not found or is not executable", AVUtils.getErrorDescription(code));
        File fake = file("fake-avconv");
        // A script that always exits with status 3: it passes the executable check, but any
        // conversion run through it fails.
        Files.write(fake.toPath(), "#!/bin/sh\nexit 3\n".getBytes());
        assertTrue(fake.setExecutable(true));
        assertEquals(0, AVUtils.setAvconvPath(fake.getPath()));
        code = AVUtils.convertTsToMp4Fragment(_first.getPath(), file("y.mp4").getPath());
        assertEquals("The avconv program failed", AVUtils.getErrorDescription(code));
        AVUtils.tearDown();
        // After tearDown the default avconv is used again, so the same conversion now succeeds.
        assertEquals(0, AVUtils.convertTsToMp4Fragment(_first.getPath(), file("y.mp4").getPath()));
    }

    @Test
    public void extractsJpegSnapshots() throws Exception {
        File jpeg = file("snapshot");
        // The output name has no extension; the content is checked by its first three bytes.
        assertEquals(0, AVUtils.extractSnapshot(_first.getPath(), jpeg.getPath()));
        byte[] soi = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF};
        assertArrayEquals(soi, Arrays.copyOf(Files.readAllBytes(jpeg.toPath()), 3));

        // Lists /tmp before and after the stream snapshot; the two name sets must match, so the
        // stream path leaves no file there.
        HashSet<String> before = new HashSet<>(Arrays.asList(new File("/tmp").list()));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        assertEquals(0, AVUtils.extractSnapshot(_first.getPath(), stream));
        assertArrayEquals(soi, Arrays.copyOf(stream.toByteArray(), 3));
        assertEquals(before, new HashSet<>(Arrays.asList(new File("/tmp").list())));
        // A missing input gives a negative code.
        assertTrue(AVUtils.extractSnapshot(file("missing.ts").getPath(), stream) < 0);
    }
}
