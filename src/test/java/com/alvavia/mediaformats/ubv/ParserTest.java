/*
 * Checks the ubv Parser on streams built by UbvWriter: frame order and callbacks when reading a
 * file, a seek file that is built on first open and read on the next, a recording stitched from
 * two files and a map, live data pushed through feedData, and clock rates. describe() turns a
 * frame into one line of type, key flag, offset, millisecond times and payload hash, so frame
 * lists compare as strings. Recorder logs each callback the same way, giving the order in which
 * the parser calls them.
 */
package com.alvavia.mediaformats.ubv;

import com.alvavia.media.IFrame;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

public class ParserTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    static byte[] bytes(int length, int seed) {
        byte[] b = new byte[length];
        // Deterministic payloads; a different seed or length gives different bytes and, in
        // practice, a different hash.
        for (int i = 0; i < length; i++)
            b[i] = (byte) (seed + i * 7);
        return b;
    }

    static String describe(IFrame f) throws Exception {
        // The duplicate has its own position, so reading the payload leaves the frame's buffer as
        // it was.
        ByteBuffer data = f.getBuffer().asByteBuffer().duplicate();
        byte[] payload = new byte[data.remaining()];
        data.get(payload);
        return (f.isAudio() ? "A" : "V") + (f.isKeyFrame() ? "K" : "") + " @" + f.getOffset()
                + " dts " + f.getDts(1000, true) + " pts " + f.getPts(1000, true) + " " + Arrays.hashCode(payload);
    }

    static List<String> readAll(Parser parser) throws Exception {
        List<String> frames = new ArrayList<>();
        IFrame f;
        // readFrame returns null at the end; each frame is closed by try-with-resources once
        // described.
        while ((f = parser.readFrame()) != null) {
            try (IFrame frame = f) {
                frames.add(describe(frame));
            }
        }
        return frames;
    }

    File write(String name, byte[] data) throws Exception {
        File f = new File(_tmp.getRoot(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** Records every callback as one line. */
    static class Recorder implements ICallbacks {
        /**
         * One line per callback, in the order the parser calls them.
         */
        final List<String> _events = new ArrayList<>();

        public void PacketAvailable(long offset, ByteBuffer rawPacket) {
            _events.add("packet @" + offset + " " + rawPacket.remaining());
        }

        public void PacketLoss(int trackId, int trackType, int jumpStartValue, int jumpEndValue) {
            _events.add("loss " + trackId + " " + jumpStartValue + "->" + jumpEndValue);
        }

        public void AudioFrameAvailable(IFrame audioFrame) throws Exception {
            _events.add("audio " + describe(audioFrame));
        }

        public void VideoFrameAvailable(IFrame videoFrame) throws Exception {
            _events.add("video " + describe(videoFrame));
        }

        public void MilestoneAvailable(long offset, long pts, int bootSource) {
            _events.add("milestone @" + offset + " " + pts + " " + bootSource);
        }

        public void UnknownPayloadAvailable(long offset, long pts, long dts, long clockRate, ByteBuffer payload, boolean isBegin, boolean isEnd) {
            _events.add("unknown @" + offset + " " + payload.remaining());
        }

        public void ParsingComplete() {
            _events.add("complete");
        }
    }

    @Test
    public void readsFramesInOrderWithCallbacks() throws Exception {
        // A milestone packet comes first, carrying a time value and a boot source of 3.
        UbvWriter w = new UbvWriter().milestone(1_600_000_000_000L, 3);
        // size() before each write is the offset of the next packet, which is the offset the frame
        // must report.
        long key = w.size();
        // 90000 reads as 1000 ms, so video times are counted at 90000 per second.
        w.video(true, 90000, 0, bytes(301, 1));
        long unknown = w.size();
        // A packet on the TID_MAP track is passed to UnknownPayloadAvailable and never returned by
        // readFrame.
        w.frame(UbvWriter.TID_MAP, false, 12, 90000, 90000, 0, bytes(8, 9));
        long audio = w.size();
        // 16000 reads as 1000 ms, so this audio clock counts 16000 per second.
        w.audio(16000, bytes(50, 2));
        long split = w.size();
        // Dts 93000 is 1033 ms and pts 93000 + 3000 = 96000 is 1067 ms; the payload goes in pieces
        // of 600 and 400 bytes but reads back as one 1000-byte frame.
        w.video(false, 93000, 3000, bytes(1000, 3), 600, 400);
        long lost = w.size();
        // lose(AUDIO) leaves a gap in the audio track's count, reported as "loss 1000 0->2"; 16320
        // is 1020 ms.
        w.lose(UbvWriter.AUDIO).audio(16320, bytes(50, 4));
        long last = w.size();
        w.audio(16640, bytes(50, 5));
        File media = write("a.ubv", w.bytes());

        try (Parser parser = Parser.getInstance(media.getPath(), new File(_tmp.getRoot(), "a.ubvs").getPath())) {
            Recorder recorder = new Recorder();
            parser.setCallbackInterface(recorder);
            List<String> frames = readAll(parser);
            assertEquals(Arrays.asList(
                    "VK @" + key + " dts 1000 pts 1000 " + Arrays.hashCode(bytes(301, 1)),
                    "AK @" + audio + " dts 1000 pts 1000 " + Arrays.hashCode(bytes(50, 2)),
                    "V @" + split + " dts 1033 pts 1067 " + Arrays.hashCode(bytes(1000, 3)),
                    "AK @" + lost + " dts 1020 pts 1020 " + Arrays.hashCode(bytes(50, 4)),
                    "AK @" + last + " dts 1040 pts 1040 " + Arrays.hashCode(bytes(50, 5))), frames);

            List<String> events = recorder._events;
            assertEquals("packet @0 24", events.get(0));
            assertEquals("milestone @0 1600000000000 3", events.get(1));
            assertTrue(events.contains("unknown @" + unknown + " 8"));
            // The split video packet's callback comes two events after its packet event.
            assertEquals("video " + frames.get(2), events.get(events.indexOf("packet @" + split + " 628") + 2));
            // The loss is reported right after the packet that shows the gap, and only once.
            assertEquals("loss 1000 0->2", events.get(events.indexOf("packet @" + lost + " 72") + 1));
            assertEquals(1, events.stream().filter(e -> e.startsWith("loss")).count());
            // The last audio frame comes just before ParsingComplete.
            assertEquals("audio " + frames.get(4), events.get(events.size() - 2));
            assertEquals("complete", events.get(events.size() - 1));
        }
    }

    /**
     * Six frames: keyframes at 1000, 2000 and 3000 ms (90000, 180000, 270000), one audio frame and
     * two non-key video frames.
     */
    static byte[] recording() {
        return new UbvWriter()
                .video(true, 90000, 0, bytes(100, 1)).audio(16000, bytes(20, 2))
                .video(false, 135000, 0, bytes(100, 3))
                .video(true, 180000, 0, bytes(100, 4)).video(false, 225000, 0, bytes(100, 5))
                .video(true, 270000, 0, bytes(100, 6)).bytes();
    }

    @Test
    public void seekFileIsWrittenThenReadAndSeeks() throws Exception {
        File media = write("b.ubv", recording());
        File seek = new File(_tmp.getRoot(), "b.ubvs");
        try (Parser parser = Parser.getInstance(media.getPath(), seek.getPath())) {
            // The span runs from the first keyframe at 1000 ms to the last at 3000 ms.
            assertEquals("[1000 - 3000]", parser.getTimeSpan().toString());
        }
        // The seek file written by the first parser stays on disk after it is closed.
        assertEquals(48, seek.length());
        try (Parser parser = Parser.getInstance(media.getPath(), seek.getPath())) {
            TimeSpan span = parser.getTimeSpan();
            assertEquals(1000, span.getMinMillis());
            assertEquals(3000, span.getMaxMillis());
            // Seeking to 2999 lands on the keyframe at 2000, the latest one not after the target.
            parser.seek(2999);
            try (IFrame f = parser.readFrame()) {
                assertTrue(f.isKeyFrame());
                assertEquals(2000, f.getDts(1000, true));
                ByteBuffer target = ByteBuffer.allocate(100);
                assertEquals(100, f.copyDataTo(target, 0));
                assertArrayEquals(bytes(100, 4), target.array());
            }
            parser.seek(1000);
            // Seeking back to the start gives all six frames again.
            assertEquals(6, readAll(parser).size());
            // Targets outside the 1000 to 3000 span throw.
            assertThrows(IllegalStateException.class, () -> parser.seek(3001));
            assertThrows(IllegalStateException.class, () -> parser.seek(999));
        }
    }

    @Test
    public void readsStitchedRecording() throws Exception {
        byte[] stream = recording();
        // Segments of the stream: [0, 150) and [400, end - 50) in the primary file, [150, 400) and
        // [end - 50, end) in the secondary; the packet at 120 and the last one straddle two.
        int tail = stream.length - 450;
        // The segments sit at offsets inside larger files with unused bytes around them.
        byte[] primary = new byte[stream.length + 1000];
        byte[] secondary = new byte[700];
        System.arraycopy(stream, 0, primary, 100, 150);
        System.arraycopy(stream, 150, secondary, 300, 250);
        System.arraycopy(stream, 400, primary, 700, tail);
        System.arraycopy(stream, 400 + tail, secondary, 600, 50);
        // Four entries of 8 + 8 + 4 + 1 = 21 bytes: a running index, the file offset, the length,
        // and a flag that picks the file, 1 for primary and 0 for secondary, as the copies above
        // show.
        ByteBuffer map = ByteBuffer.allocate(84);
        map.putLong(1).putLong(100).putInt(150).put((byte) 1);
        map.putLong(2).putLong(300).putInt(250).put((byte) 0);
        map.putLong(3).putLong(700).putInt(tail).put((byte) 1);
        map.putLong(4).putLong(600).putInt(50).put((byte) 0);

        File plain = write("plain.ubv", stream);
        List<String> expected;
        // A null seek path opens the plain stream without a seek file.
        try (Parser parser = Parser.getInstance(plain.getPath(), null)) {
            expected = readAll(parser);
        }
        assertEquals(6, expected.size());
        try (Parser parser = Parser.getInstance(write("p.ubv", primary).getPath(),
                write("p.map", map.array()).getPath(), write("s.ubv", secondary).getPath())) {
            // The stitched recording must read as the same frames as the plain stream.
            assertEquals(expected, readAll(parser));
        }
    }

    static List<String> feed(byte[] stream, int piece) throws Exception {
        Recorder recorder = new Recorder();
        // An instance with no file parses pushed data and reports everything through the
        // callbacks.
        try (Parser parser = Parser.getInstance()) {
            parser.setCallbackInterface(recorder);
            for (int i = 0; i < stream.length; i += piece)
                parser.feedData(ByteBuffer.wrap(stream, i, Math.min(piece, stream.length - i)));
            // Live data has no time span and cannot seek.
            assertThrows(UnsupportedOperationException.class, parser::getTimeSpan);
            assertThrows(UnsupportedOperationException.class, () -> parser.seek(0));
        }
        List<String> frames = new ArrayList<>();
        for (String e : recorder._events)
            if (e.startsWith("video") || e.startsWith("audio") || e.startsWith("milestone"))
                frames.add(e.replaceAll(" @\\d+", ""));
        return frames;
    }

    @Test
    public void parsesLiveDataFedWholeOrInPieces() throws Exception {
        // The milestone sits between two video frames, and the second frame's payload goes in
        // pieces of 1000 and 500.
        byte[] stream = new UbvWriter().video(true, 90000, 0, bytes(300, 1)).milestone(77, 1)
                .video(false, 93000, 0, bytes(1500, 2), 1000, 500).audio(16000, bytes(40, 3)).bytes();
        List<String> expected = Arrays.asList(
                "video VK dts 1000 pts 1000 " + Arrays.hashCode(bytes(300, 1)),
                "milestone 77 1",
                "video V dts 1033 pts 1033 " + Arrays.hashCode(bytes(1500, 2)),
                "audio AK dts 1000 pts 1000 " + Arrays.hashCode(bytes(40, 3)));
        assertEquals(expected, feed(stream, stream.length));
        // Seven-byte pieces break packet headers and payloads across calls, yet the callbacks must
        // match whole feeding.
        assertEquals(expected, feed(stream, 7));
    }

    @Test
    public void readsExplicitAndTabledClockRates() throws Exception {
        // 32000 at 16000 per second is 2000 ms, and the pts offset of 800 gives 32800, or 2050 ms;
        // 66150 at 22050 per second is 3000 ms.
        byte[] stream = new UbvWriter().video(true, 90000, 0, bytes(10, 1))
                .frame(UbvWriter.AUDIO, true, 1, 16000, 32000, 800, bytes(40, 2))
                .frame(UbvWriter.AUDIO, true, 7, 22050, 66150, 0, bytes(40, 3)).bytes();
        try (Parser parser = Parser.getInstance(write("c.ubv", stream).getPath(), new File(_tmp.getRoot(), "c.ubvs").getPath())) {
            // Skips and closes the leading video frame.
            parser.readFrame().close();
            try (IFrame audio = parser.readFrame()) {
                // The audio packet starts at 32, the length of the video packet before it.
                assertEquals("AK @32 dts 2000 pts 2050 " + Arrays.hashCode(bytes(40, 2)), describe(audio));
            }
            try (IFrame audio = parser.readFrame()) {
                assertEquals(3000, audio.getDts(1000, true));
            }
        }
    }
}
