/*
 * Checks mp4.Parser and Utils.concatenateFMp4 on two three-second ffmpeg clips, one fragmented and
 * one plain, both made once for the class. The fragmented clip fed as a file, as one byte array
 * and as 1000-byte chunks must give the same tracks and Info text. Further tests read frames and
 * timing, rewrite video frame payloads from length prefixes to start codes, and join
 * single-fragment files cut out by fragment(). values() pulls numbers out of the Info text, and
 * every Parser is released in finally.
 */
package com.alvavia.mediaformats.mp4;

import com.alvavia.TestMedia;
import com.alvavia.mediaformats.mp4.info.Info;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;

public class Mp4Test {
    @ClassRule
    public static TemporaryFolder _tmp = new TemporaryFolder();
    static File _frag, _plain;

    @BeforeClass
    public static void makeFiles() throws Exception {
        // An output in a missing folder fails before any Parser has loaded the native library.
        long code = Utils.concatenateFMp4(new String[]{"in.mp4"}, new File(_tmp.getRoot(), "no/folder.mp4").getPath(), true);
        assertEquals("Generic error", Utils.getErrorDescription(code));
        // With -g 25 at 25 fps a keyframe comes every second, so frag_keyframe gives one fragment
        // per second: three in all.
        _frag = TestMedia.make(_tmp.getRoot(), "frag.mp4", 3, "-movflags", "frag_keyframe+empty_moov+default_base_moof");
        // No movflags, so the plain clip has an ordinary moov and no moof boxes.
        _plain = TestMedia.make(_tmp.getRoot(), "plain.mp4", 3);
    }

    /** The numbers that Info.toString(file) prints for the named field, in order. */
    static List<Long> values(Info info, File file, String field) throws Exception {
        List<Long> values = new ArrayList<>();
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            // Each match is a line "field: a/b: n"; only n is captured, and the values are
            // appended in the order the text lists them.
            Matcher m = Pattern.compile(field + ": \\d+/\\d+: (\\d+)").matcher(info.toString(f));
            while (m.find())
                values.add(Long.parseLong(m.group(1)));
        }
        return values;
    }

    static String timing(Parser p) {
        // Every time is in milliseconds; the parts are video clock rate, first pts, last pts,
        // frame duration and duration, the same for audio, then overall first pts, last pts and
        // duration.
        return p.getVideoClockRate() + " " + p.getVideoFirstPts(1000, true) + " " + p.getVideoLastPts(1000, true) + " "
                + p.getVideoFrameLogicalDuration(1000, true) + " " + p.getVideoDuration(1000, true) + ", "
                + p.getAudioClockRate() + " " + p.getAudioFirstPts(1000, true) + " " + p.getAudioLastPts(1000, true) + " "
                + p.getAudioFrameLogicalDuration(1000, true) + " " + p.getAudioDuration(1000, true) + ", "
                + p.getFirstPts(1000, true) + " " + p.getLastPts(1000, true) + " " + p.getDuration(1000, true);
    }

    @Test
    public void feedsFileBytesAndChunksAlike() throws Exception {
        byte[] data = Files.readAllBytes(_frag.toPath());
        Parser parser = new Parser();
        try {
            // The first feed sets the reference tracks and Info that the two other feeding ways
            // must reproduce.
            assertEquals(0, parser.feedFile(_frag.getPath()));
            String tracks = parser.getTracks(false).toString();
            Info info = parser.getInfo();
            // The header starts the file, and the payload begins right after it.
            assertEquals(0, info.getHeader().getOffset());
            assertEquals(info.getHeader().getSize(), info.getPayload().getOffset());
            // the payload runs to the end of the last mdat: only the mfra is left out
            int end = (int) (info.getPayload().getOffset() + info.getPayload().getSize());
            // The mfra's type sits four bytes past its start, after its size field.
            assertEquals("mfra", new String(data, end + 4, 4));
            // The mfra's size reaches exactly to the end of the file, so it is the last box.
            assertEquals(data.length, end + ByteBuffer.wrap(data).getInt(end));
            // One moof per second of keyframes, numbered 1 to 3.
            assertEquals(Arrays.asList(1L, 2L, 3L), values(info, _frag, "_mfhd_sequence_number"));

            // The same parser is fed again; its results must equal those from feedFile.
            assertEquals(0, parser.feedCompleteData(data, 0, data.length));
            assertEquals(tracks, parser.getTracks(false).toString());
            assertEquals(info.toString(), parser.getInfo().toString());

            // Chunked feeding needs feedDataBegin, then the chunks in file order, then
            // feedDataEnd; Math.min makes the last chunk short.
            parser.feedDataBegin();
            for (int i = 0; i < data.length; i += 1000)
                assertEquals(0, parser.feedDataChunk(data, i, Math.min(1000, data.length - i)));
            assertEquals(0, parser.feedDataEnd());
            assertEquals(tracks, parser.getTracks(false).toString());
            assertEquals(info.toString(), parser.getInfo().toString());
        } finally {
            parser.release();
        }
    }

    @Test
    public void rejectsUnreadableOrMalformedInput() throws Exception {
        Parser parser = new Parser();
        try {
            int code = parser.feedFile(new File(_tmp.getRoot(), "missing.mp4").getPath());
            assertEquals("The file cannot be read", Utils.getErrorDescription(code));
            // A failed feedFile leaves no source path behind.
            assertNull(parser.getSourceFilePath());
            // A valid 16-byte ftyp box and nothing more, so parsing reaches the end without a
            // moov.
            byte[] ftyp = {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0};
            assertEquals("No moov box found", Utils.getErrorDescription(parser.feedCompleteData(ftyp, 0, 16)));
            assertNull(parser.getInfo());
            // The size now claims 17 bytes while only 16 are given.
            ftyp[3] = 17;
            assertEquals("Malformed MP4 box", Utils.getErrorDescription(parser.feedCompleteData(ftyp, 0, 16)));
            // After a failed feed there are no tracks and, above, no Info.
            assertNull(parser.getTracks(true));
        } finally {
            parser.release();
        }
    }

    @Test
    public void readsTracksFramesAndTiming() throws Exception {
        for (File file : new File[]{_frag, _plain}) {
            Parser parser = new Parser();
            try {
                assertEquals(0, parser.feedFile(file.getPath()));
                Map<Integer, Track> tracks = parser.getTracks(true);
                // The key list comes out in track id order: video 1, then audio 2.
                assertEquals(Arrays.asList(1, 2), new ArrayList<>(tracks.keySet()));
                Track video = tracks.get(1), audio = tracks.get(2);
                assertEquals(Track.TRACK_TYPE_H264, video.getType());
                assertEquals(1, video.getCodecData()[0]);
                // Three seconds at 25 fps is 75 video frames.
                assertEquals(75, video.getFramesCount());
                assertEquals(75, video.getFrames().length);
                assertEquals(Track.TRACK_TYPE_AAC, audio.getType());
                // AudioSpecificConfig: AAC LC, 44100 Hz, one channel
                assertEquals(0x1208, ByteBuffer.wrap(audio.getCodecData()).getShort());
                assertEquals(131, audio.getFrames().length);
                // Index 130 is the last of 131 audio frames, so index 131 throws.
                assertEquals(file.getPath(), parser.getFrame(2, 130).getSourceFilePath());
                assertThrows(IndexOutOfBoundsException.class, () -> parser.getFrame(2, 131));
                // Video: 75 frames × 40 ms = 3000, and 3040 − 80 + 40 = 3000; audio: 3075 + 80 =
                // 3155 fragmented, 3019 + 23 = 3042 plain; overall, 3080 matches the video's last
                // pts 3040 plus its 40 ms frame.
                assertEquals(file == _frag
                        ? "12800 80 3040 40 3000, 44100 0 3075 80 3155, 0 3075 3080"
                        : "12800 80 3040 40 3000, 44100 0 3019 23 3042, 0 3040 3080", timing(parser));
            } finally {
                parser.release();
            }
        }
    }

    @Test
    public void readsSingleFramesWithoutLoadingTracks() throws Exception {
        Parser parser = new Parser();
        try {
            assertEquals(0, parser.feedFile(_plain.getPath()));
            // getFrame works before getTracks has loaded any track.
            InternalFrame frame = parser.getFrame(1, 3);
            assertEquals(1, frame.getTrack().getId());
            // Here an index past the 75 frames, or an unknown track, gives null, while after
            // getTracks(true) the test above expects an exception.
            assertNull(parser.getFrame(1, 75));
            assertNull(parser.getFrame(3, 0));
            // The single frame must match the same frame from the loaded track.
            assertEquals(parser.getTracks(true).get(1).getFrames()[3].toString(), frame.toString());
        } finally {
            parser.release();
        }
    }

    @Test
    public void copiesFramePayloadsWithStartCodes() throws Exception {
        byte[] data = Files.readAllBytes(_frag.toPath());
        Parser parser = new Parser();
        try {
            assertEquals(0, parser.feedFile(_frag.getPath()));
            InternalFrame first = parser.getFrame(1, 0);
            int offset = (int) first.getDataOffset(), length = first.getDataLength();
            byte[] expected = Arrays.copyOfRange(data, offset, offset + length);
            int nals = 0;
            // The payload is a series of units, each led by a four-byte big-endian length; the
            // walk turns every prefix into 0, 0, 0, 1, so a prefix of 00 00 02 A0 becomes 00 00 00
            // 01, and the unit count is kept.
            for (int i = 0; i < length; i += 4 + ByteBuffer.wrap(data, offset + i, 4).getInt(), nals++)
                expected[i + 3] = 1;
            // At least two units, so the rewrite is checked beyond the first prefix.
            assertTrue(nals > 1);
            for (int i = 0; i < length; i += 4 + ByteBuffer.wrap(data, offset + i, 4).getInt())
                expected[i] = expected[i + 1] = expected[i + 2] = 0;

            ByteBuffer target = ByteBuffer.allocate(length);
            Frame video = new Frame(first);
            // A start code is as long as the prefix it replaces, so the copy has exactly the frame
            // length.
            assertEquals(length, video.copyDataTo(target, 0));
            assertArrayEquals(expected, target.array());
            assertFalse(video.isAudio());
            // getBuffer must hold the same rewritten bytes as copyDataTo wrote.
            ByteBuffer buffered = video.getBuffer().asByteBuffer();
            assertEquals(ByteBuffer.wrap(expected), buffered);
            video.close();

            InternalFrame sound = parser.getFrame(2, 5);
            Frame audio = new Frame(sound);
            assertTrue(audio.isAudio());
            target = ByteBuffer.allocate(sound.getDataLength());
            audio.copyDataTo(target, 0);
            // Audio payloads are copied byte for byte.
            assertArrayEquals(Arrays.copyOfRange(data, (int) sound.getDataOffset(), (int) sound.getDataOffset() + sound.getDataLength()), target.array());

            // a NAL length prefix that runs past the frame gives no buffer
            ByteBuffer.wrap(data).putInt(offset, length);
            // The first prefix now claims the whole frame length, four bytes more than follow it.
            File broken = new File(_tmp.getRoot(), "broken.mp4");
            Files.write(broken.toPath(), data);
            assertEquals(0, parser.feedFile(broken.getPath()));
            assertNull(new Frame(parser.getFrame(1, 0)).getBuffer());
            // and a file cut short after parsing gives no data
            sound = parser.getFrame(2, 5);
            try (RandomAccessFile f = new RandomAccessFile(broken, "rw")) {
                // Only one byte of the audio frame is left in the file, while the parser still
                // holds the frame's offset and length from before.
                f.setLength(sound.getDataOffset() + 1);
            }
            assertEquals(0, new Frame(sound).copyDataTo(ByteBuffer.allocate(sound.getDataLength()), 0));
        } finally {
            parser.release();
        }
    }

    /** The header of the fragmented file, then its index-th moof and the mdat after it. */
    static File fragment(int index) throws Exception {
        byte[] data = Files.readAllBytes(_frag.toPath());
        ByteBuffer b = ByteBuffer.wrap(data);
        // The first moof starts four bytes before its type, at its size field; everything before
        // that, ftyp and moov, is the header kept in every cut file.
        int header = (int) new String(data, "ISO-8859-1").indexOf("moof") - 4, start = header;
        for (int i = 0; i <= index; i++) {
            // The moof's size gives its end; the size of the box there, the mdat, gives the end of
            // the pair.
            int end = start + b.getInt(start);
            end += b.getInt(end);
            // Earlier pairs are skipped; fragment(1) keeps the header plus the second moof and its
            // mdat.
            if (i < index)
                start = end;
            else
                data = concat(Arrays.copyOf(data, header), Arrays.copyOfRange(data, start, end));
        }
        File file = new File(_tmp.getRoot(), "fragment" + index + ".mp4");
        Files.write(file.toPath(), data);
        return file;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    @Test
    public void concatenatesFragmentedFiles() throws Exception {
        // Fragments 1 and 2 hold the second and third seconds of the clip.
        File second = fragment(1), third = fragment(2), out = new File(_tmp.getRoot(), "joined.mp4");
        String[] inputs = {second.getPath(), third.getPath()};
        long written = Utils.concatenateFMp4(inputs, out.getPath(), true);
        // The return value is the number of bytes written.
        assertEquals(out.length(), written);

        Parser parser = new Parser();
        try {
            assertEquals(0, parser.feedFile(out.getPath()));
            // Two fragments of 25 video frames: 50.
            assertEquals(50, parser.getTracks(true).get(1).getFramesCount());
            Info info = parser.getInfo();
            // The inputs carried sequence numbers 2 and 3, and the joined file numbers them 1 and
            // 2.
            assertEquals(Arrays.asList(1L, 2L), values(info, out, "_mfhd_sequence_number"));
            List<Long> times = values(info, out, "_tfdt_baseMediaDecodeTime");
            // Two tfdt values per moof, one per track: with true the first moof starts at 0, and
            // the next at 12800, one second at the 12800 Hz video clock.
            assertEquals(Arrays.asList(0L, 0L, 12800L), times.subList(0, 3));

            // With false the byte count is the same, but the original decode times stay: 12800 and
            // 25600 at the start of each moof.
            assertEquals(written, Utils.concatenateFMp4(inputs, out.getPath(), false));
            assertEquals(0, parser.feedFile(out.getPath()));
            times = values(parser.getInfo(), out, "_tfdt_baseMediaDecodeTime");
            assertEquals(Arrays.asList(12800L, 25600L), Arrays.asList(times.get(0), times.get(2)));
        } finally {
            parser.release();
        }

        // One unreadable input fails the whole join with the file-read code.
        long code = Utils.concatenateFMp4(new String[]{second.getPath(), "/nonexistent/x.mp4"}, out.getPath(), true);
        assertEquals("The file cannot be read", Utils.getErrorDescription(code));
    }
}
