package com.alvavia.mediaformats.ubv;

import com.alvavia.media.IFrame;
import com.alvavia.media.utils.EnhancedFileInputStream;
import com.alvavia.media.utils.IEnhancedFileInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.TreeMap;

/**
 * A UBV parser to read frames from a UBV media file.
 * The seek frame information is managed by the _seekInfo object, which is in turn
 * maintained by the layer, either by generating the seek information blocks (complete parse)
 * or by reading the data from the accompanying seek file.
 *
 */
class ParserFile extends Parser {
    String _seekFilePath;
    SeekInfo _seekInfo;
    IEnhancedFileInputStream _file;
    Packet _packet;

    /**
     * Initializes a new instance of the UBV Media File Layer object, and opens the input media and seek files.
     *
     * @param mediaFilePath Path to the UBV file to parse
     * @param seekFilePath  Path to the seek file to be used / created
     */
    ParserFile(String mediaFilePath, String seekFilePath) throws Exception {
        _seekFilePath = seekFilePath;
        _seekInfo = null;

        // Open the media stream - read-only
        _file = EnhancedFileInputStream.getInstance(mediaFilePath);
        _packet = new Packet();

        // seek / key frame file handling
        openSeekFile(_seekFilePath);
    }

    /**
     * Initializes a new instance of the UBV Media File Layer object, and opens the input media files.
     *
     * @param dataFilePath                     Path to the UBV data file to parse
     * @param concatenatedDataFilePath         Path to a further UBV data file (optional)
     * @param concatenatedMetadataOrIndexData  Concatenated metadata or index files (optional)
     */
    public ParserFile(String dataFilePath,
                      String concatenatedMetadataOrIndexData,
                      String concatenatedDataFilePath) throws Exception {
        _seekFilePath = null;
        _seekInfo = null;

        // Open the media stream - read-only
        _file = EnhancedFileInputStream.getInstance(dataFilePath, concatenatedDataFilePath, concatenatedMetadataOrIndexData);
        _packet = new Packet();
    }

    public void feedData(ByteBuffer data) throws Exception {
        throw new UnsupportedOperationException("UBV file parser does not support data appending");
    }

    /**
     * Returns the timespan of the recorded media
     *
     * @return TimeSpan object reflecting the maximum and minimum value a timestamp can take in the media file
     */
    public TimeSpan getTimeSpan() throws Exception {
        if (_seekInfo == null) {
            generateSeekInfo();
            if (_seekInfo == null || _seekInfo._data.limit() <= 0)
                throw new IllegalStateException("Seek data could not be retrieved");
        }
        return _seekInfo._timeSpan;
    }

    /**
     * Sets the parse position to a specific UTC timestamp
     *
     * @param utcMillisSinceEpoch Timestamp to seek to (in milliseconds since epoch)
     */
    @Override
    public void seek(long utcMillisSinceEpoch) throws Exception {
        if (_seekInfo == null) {
            generateSeekInfo();
            if (_seekInfo == null || _seekInfo._data.limit() <= 0)
                throw new IllegalStateException("Seek data could not be retrieved");
        }
        _file.position(getOffsetFromTimestamp(utcMillisSinceEpoch));
    }

    @Override
    void closeInternalResources() throws Exception {
        try (IEnhancedFileInputStream f = _file;
             Packet p = _packet) {
        }
        _file = null;
        _packet = null;
    }

    @Override
    Packet readPacket() throws Exception {
        if (_file.isEOF()) {
            if (_callbacks != null) {
                _callbacks.ParsingComplete();
            }
            return null;
        }

        long packetOffset = _file.position();
        _file.read(_packet._header);
        _packet.init(packetOffset);  // updates size parameter

        _file.position(packetOffset + _packet._payloadSizeOffset);
        _packet._payloadSize = _file.readInt();
        if (_packet._payloadSize < 0 || _packet.getTotalSize() < 0)
            throw new Exception("Invalid R123x detected");

        ByteBuffer packetBuffer = _packet.allocateBuffer();
        _file.position(packetOffset);
        _file.read(packetBuffer);
        packetBuffer.position(0);

        return _packet;
    }

    /**
     * Reads through the currently associated UBV file.
     * An in-memory seek information table of key frame offsets and timestamps is created.
     */
    private void generateSeekInfo() throws Exception {
        ICallbacks callbacks = _callbacks;
        Map<Integer, Track> tracks = _tracks;
        long oldPosition = _file.position();

        try {
            SeekInfo info = new SeekInfo();
            info._data = LongBuffer.allocate(18000);
            info._timeSpan = new TimeSpan();

            // Rewind input, mute callbacks and use fresh tracks to start absorbing data
            _file.position(0);
            _callbacks = null;
            _tracks = new TreeMap<>();

            // Extract file information
            while (true) {
                try (IFrame frame = readFrame()) {
                    if (frame == null) {
                        break;
                    }

                    if (frame.isAudio() || !frame.isKeyFrame()) {
                        continue;
                    }
                    if (info._data.remaining() == 0) {
                        // Expand buffer
                        LongBuffer newBuffer = LongBuffer
                                .allocate(info._data.capacity() + 18000);
                        info._data.position(0);
                        newBuffer.put(info._data);
                        info._data = newBuffer;
                    }

                    // Use millisecond precision for timestamp...
                    long frameTimestamp = frame.getDts(1000, true);

                    // Update KF persistent list
                    info._data.put(frame.getOffset());
                    info._data.put(frameTimestamp);

                    if (info._timeSpan._minMillis < 0) {
                        info._timeSpan._minMillis = frameTimestamp;
                    }
                    info._timeSpan._maxMillis = frameTimestamp;
                }
            }
            info._data.limit(info._data.position());
            info._data.position(0);
            _seekInfo = info;
        } finally {
            // Restore original state
            _file.position(oldPosition);
            _callbacks = callbacks;
            _tracks = tracks;
        }
    }

    private void openSeekFile(String seekFilePath) throws Exception {
        if (seekFilePath == null || seekFilePath.trim().equals("")) {
            return;
        }

        File sf = new File(seekFilePath);
        if (sf.exists() && sf.isFile() && sf.length() > 0) {
            readSeekFile(seekFilePath);
        } else {
            generateSeekFile(seekFilePath);
        }
    }

    /**
     * In case there is no seek file, one is generated using a single-pass parse of the UBV file
     *
     * @param seekFilePath Path to the UBVS file
     */
    private void generateSeekFile(String seekFilePath) throws Exception {
        generateSeekInfo();
        writeSeekFile(seekFilePath);
    }

    /**
     * Reads the seek data member from a previously generated file.
     *
     * @param seekFilePath Path to the UBVS file
     */
    private void readSeekFile(String seekFilePath) throws Exception {
        SeekInfo info = new SeekInfo();
        try (FileInputStream sf = new FileInputStream(seekFilePath)) {
            if (sf.getChannel().size() == 0 || sf.getChannel().size() % 16 != 0) {
                throw new IllegalArgumentException("The file " + seekFilePath + "contains malformed seek data");
            }
            MappedByteBuffer byteBufferData = sf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, sf.getChannel().size());
            info._data = byteBufferData.asLongBuffer();
        }
        // Set timespan
        info._timeSpan = new TimeSpan();
        info._timeSpan._minMillis = info._data.get(1);
        info._timeSpan._maxMillis = info._data.get(info._data.limit() - 1);
        _seekInfo = info;
    }

    /**
     * Writes a seek data file. The member _seekInfo must be available
     *
     */
    private void writeSeekFile(String seekFilePath) throws Exception {
        try (RandomAccessFile of = new RandomAccessFile(seekFilePath, "rw")) {
            MappedByteBuffer byteBufferData = of.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, _seekInfo._data.limit() * 8);
            LongBuffer longBufferData = byteBufferData.asLongBuffer();
            _seekInfo._data.position(0);
            longBufferData.put(_seekInfo._data);
        }
    }

    /**
     * Returns the byte offset within the media file that can represent the queried timestamp
     *
     * @param utcMillis Timestamp (in milliseconds) to seek to
     * @return The offset within the media file containing the requested timestamp
     */
    private long getOffsetFromTimestamp(long utcMillis) throws Exception {
        if (_seekInfo == null || _seekInfo._timeSpan._minMillis < 0
                || _seekInfo._timeSpan._maxMillis < 0) {
            throw new IllegalStateException("Invalid or absent seek information");
        }
        if (_seekInfo._data.limit() == 0) {
            throw new IllegalStateException("Invalid or absent seek information");
        }
        if (utcMillis < _seekInfo._timeSpan._minMillis || utcMillis > _seekInfo._timeSpan._maxMillis) {
            throw new IllegalStateException("Seek point " + utcMillis + " not within range " + _seekInfo._timeSpan);
        }
        long previousOffset = 0;
        for (int i = 0; i < _seekInfo._data.limit() / 2; ++i) {
            long currentOffset = _seekInfo._data.get(i * 2);
            long currentTimestamp = _seekInfo._data.get(i * 2 + 1);
            if (currentTimestamp > utcMillis) {
                break;
            }
            previousOffset = currentOffset;
        }
        return previousOffset;
    }
}
