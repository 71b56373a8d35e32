package com.alvavia.mediaformats.mp4;

import com.alvavia.mediaformats.mp4.info.Info;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

/**
 * MP4 parser backed by a native JNI library.
 */
public class Parser {
	/**
	 * Holds either the caller's wrapped array or the buffer fetched after chunked feeding. It is
	 * reset on every new feed.
	 */
	private ByteBuffer _constantBuffer = null;
	/**
	 * Set only after a successful feedFile(). Frames copy it so Frame can reopen the file, and
	 * memory-fed data leaves it null.
	 */
	private String _sourceFilePath = null;
	private Info _info;
	/**
	 * A TreeMap keyed by track ID, so iteration and the "first track of a type" follow ascending
	 * ID.
	 */
	private TreeMap<Integer, Track> _tracks;
	
	/**
	 * Native handle. It is 0 after release(), and every method that calls native code checks it
	 * first.
	 */
	private long _pointer;

	static {
		// Runs on first use of the class. If the library cannot be loaded, class initialization
		// fails with UnsatisfiedLinkError.
		System.loadLibrary("ubnt_mp4parser_jni");
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	//
	// 		PUBLIC STATIC NATIVE METHODS
	//
	////////////////////////////////////////////////////////////////////////////////////
	
	public native static String version(boolean detailed);
 	public native static void activateInternalLogging(boolean enable);

	/////////////////////////////////////////////////////////////////////////////////////
	//
	// 		CONSTRUCTOR
	//
	////////////////////////////////////////////////////////////////////////////////////
	
	public Parser() throws NullPointerException {
		// Throws NullPointerException rather than leaving an unusable parser when native init
		// returns 0.
		_info = null;
		_tracks = null;
		_pointer = MP4ParserInit();
		if (_pointer == 0) {
			throw new NullPointerException("Unable to initialize internal JNI object");
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////
	//
	// 		PUBLIC METHODS
	//
	/////////////////////////////////////////////////////////////////////////////////////
	
	public int feedFile(String sourceMediaFilename) throws NullPointerException {
		if (_pointer == 0) {
			throw new NullPointerException("Unable to initialize internal JNI object");
		}
		
		// Reset previously parsed MP4/info data
		_constantBuffer = null;
		// Cached info and tracks are dropped before feeding, so results from a previous file never
		// survive a new feed.
		_sourceFilePath = null;
		_info = null;
		_tracks = null;
		
		int rv = FeedFile(_pointer, sourceMediaFilename);
		if (rv == 0) {
			// A return of 0 from FeedFile is the only case that records the path.
			_sourceFilePath = sourceMediaFilename;
		}
		
		return rv;
	}
	
	/**
	 * Starts chunked feeding of source data and resets previously parsed data.
	 * Continue with feedDataChunk() and finish with feedDataEnd().
	 */
	public void feedDataBegin() throws NullPointerException {
		if (_pointer == 0) {
			throw new NullPointerException("Unable to initialize internal JNI object");
		}
		
		// Reset previously parsed MP4/info data
		_constantBuffer = null;
		// Clears caches here, not in feedDataChunk(), so chunks accumulate into one parse.
		_sourceFilePath = null;
		_info = null;
		_tracks = null;

		FeedDataBegin(_pointer);
	}

	/**
	 * Transfers chunk of source data to internal parser.
	 * 
	 * @param chunk		Chunk of data
	 * @param off		Offset in chunk
	 * @param len		Length of data in chunk
	 * @return			Error code if any
	 */
	public int feedDataChunk(byte[] chunk, int off, int len) throws NullPointerException {
		if (_pointer == 0) {
			throw new NullPointerException("Unable to initialize internal JNI object");
		}
		
		return FeedDataChunk(_pointer, chunk, off, len);
	}
	
	/**
	 * Indicates completion of transfer and request to start parsing what has been written to internal buffers.
	 * @return		Error code if any
	 */
	public int feedDataEnd() throws NullPointerException {
		if (_pointer == 0) {
			throw new NullPointerException("Unable to initialize internal JNI object");
		}
		
		int rv = FeedDataEnd(_pointer);
		// The native buffer is fetched whatever FeedDataEnd returned.
		_constantBuffer = GetJNIBuffer(_pointer);
		
		return rv;
	}
	
	/**
	 * Feeds a complete data buffer for parsing.
	 * 
	 * @param buffer	Buffer to be fed
	 * @param offs		Data offset in buffer
	 * @param bufLen	Data length
	 * @return			Error code if any
	 */
	public int feedCompleteData(byte[] buffer, int offs, int bufLen) throws NullPointerException {
		if (_pointer == 0) {
			throw new NullPointerException("Unable to initialize internal JNI object");
		}
				
		// Reset previously parsed MP4/info data
		_constantBuffer = null;
		_sourceFilePath = null;
		_info = null;
		_tracks = null;
		
		// ByteBuffer.wrap shares the caller's array without copying it.
		_constantBuffer = ByteBuffer.wrap(buffer);
		
		return FeedCompleteData(_pointer, buffer, offs, bufLen);
	}
	
	/**
	 * Returns file path of last media file successfully fed into parser via feedFile() method.
	 * 
	 * @return 			Media file path
	 */
	public String getSourceFilePath() {
		return _sourceFilePath;
	}
	
	/**
	 * Deliver top-level media information to user.
	 * 
	 * @return		Top-level media information
	 */
	public Info getInfo() throws NullPointerException {
		// A cached Info is returned without touching native code. The cache is cleared only by a
		// new feed or release().
		if (_info != null) {
			return _info;
		}
		
		if (_pointer == 0) {
			throw new NullPointerException("Unable to initialize internal JNI object");
		}
				
		_info = GetInfo(_pointer);
		return _info;
	}
	
	/**
	 * Gets full track list with optional frames population.
	 * 
	 * @param loadFrames			Whether loading their frame list is desired.
	 * @return						Full list of tracks.
	 */
	public Map<Integer, Track> getTracks(boolean loadFrames) throws NullPointerException {	
		// A cached non-empty map is reused. With loadFrames, frames are fetched only for tracks
		// that lack them, and a failed fetch returns null while the cache stays.
		if (_pointer == 0) {
			throw new NullPointerException("Unable to initialize internal JNI object");
		}

		if (_tracks != null && _tracks.size() != 0) {
			if (loadFrames) {
				for (Map.Entry<Integer, Track> entry : _tracks.entrySet()) {
					Track internalTrack = entry.getValue();
					if (internalTrack.getFrames() != null)
						continue;

					if (! GetFrames(_pointer, internalTrack.getId(), internalTrack)) {
						return null;
					}
					
					// Frames need the path so Frame.copyDataTo can read their bytes.
					if (_sourceFilePath != null) {
						for (InternalFrame internalFrame : internalTrack.getFrames()) {
							internalFrame._sourceFilePath = _sourceFilePath;
						}
					}
				}
			}
		
			return _tracks;
		}
		
		int[] trackIds = GetTrackIds(_pointer);
		// _tracks stays null here, so the next call asks native code again.
		if (trackIds == null || trackIds.length == 0) {
			return null;
		}
		
		_tracks = new TreeMap<Integer, Track>();
		
		for (int idx = 0; idx < trackIds.length; idx++) {
			// Tracks the native side rejects are left out of the map.
			Track track = getTrackInternal(trackIds[idx], loadFrames);
			if (track != null) {
				_tracks.put(trackIds[idx], track);
			}
		}
		
		// An empty map counts as not loaded, so the next call rebuilds it.
		if (_tracks.size() == 0) {
			return null;
		}
		
		return _tracks;
	}
	
	/**
	 * Returns information about requested frame index of a track.
	 * 
	 * @param trackId		Track ID
	 * @param frameIdx		Frame index
	 * @return				Requested frame index information
	 */
	public InternalFrame getFrame(int trackId, int frameIdx) throws NullPointerException, IndexOutOfBoundsException {	
		// Uses loaded frames when present. Otherwise it asks native code for a single frame, which
		// is a new uncached object on each call. A negative index on loaded frames throws
		// ArrayIndexOutOfBoundsException.
		if (_pointer == 0) {
			throw new NullPointerException("Unable to initialize internal JNI object");
		}

		if (_tracks == null || _tracks.size() == 0) {
			// Loads tracks without frames, so the single-frame native path is used below.
			getTracks(false);
		}
		
		if (_tracks == null) {
			return null;
		}
		
		Track internalTrack = _tracks.get(trackId);
		if (internalTrack == null) {
			return null;
		}
		
		InternalFrame[] internalFrames = internalTrack.getFrames();
		if (internalFrames != null) {
			if (frameIdx >= internalFrames.length) {
				throw new IndexOutOfBoundsException("Invalid frame index specified: " + frameIdx + ". Frames available: " + internalFrames.length);
			}				
			return internalFrames[frameIdx];			
		}
		
		InternalFrame internalFrame = new InternalFrame();
		
		if (! GetFrame(_pointer, trackId, frameIdx, internalTrack, internalFrame) ) {
			return null;
		}
		
		internalFrame._sourceFilePath = _sourceFilePath;
		return internalFrame;
	}
	
	/**
	 * 
	 * Calculates track clock rate.
	 * 
	 * @param trackId		Track ID
	 * @return				Calculated track clock rate in Hz or -1 in case of error
	 */
	public long getTrackClockRate(int trackId) {
		// Frames are loaded because the track clock rate is taken from its first frame.
		Track track = searchTrack(trackId, true);
		if (track == null) {
			return -1;
		}
		
		return track.getClockRate();
	}
	
	/**
	 * Calculates PTS time of the first frame of a track.
	 * 
	 * @param trackId			Track ID
	 * @param timeResolution 	Desired time resolution in Hz; if not positive, raw clock units are returned.
	 * @param preserveFraction	If set rounds to nearest, otherwise truncates.
	 * @return					PTS time or -1 in case of an error.
	 */
	public long getTrackFirstPts(int trackId, long timeResolution, boolean preserveFraction) {
		Track track = searchTrack(trackId, true);
		if (track == null) {
			return -1;
		}
		
		InternalFrame[] internalFrames = track.getFrames();
		if (internalFrames == null || internalFrames.length == 0) {
			return -1;
		}
		
		// Non-positive resolutions return raw clock units, because transform() would return -1 for
		// them.
		if (timeResolution > 0) {
			return internalFrames[0].getPts(timeResolution, preserveFraction);
		}
		
		return internalFrames[0].getPts();
	}
	

	/**
	 * Calculates PTS time of the last frame of a track.
	 * 
	 * @param trackId			Track ID
	 * @param timeResolution 	Desired time resolution in Hz; if not positive, raw clock units are returned.
	 * @param preserveFraction	If set rounds to nearest, otherwise truncates.
	 * @return					PTS time or -1 in case of an error.
	 */
	public long getTrackLastPts(int trackId, long timeResolution, boolean preserveFraction) {
		Track track = searchTrack(trackId, true);
		if (track == null) {
			return -1;
		}
		
		InternalFrame[] internalFrames = track.getFrames();
		if (internalFrames == null || internalFrames.length == 0) {
			return -1;
		}
		
		if (timeResolution > 0) {
			return internalFrames[internalFrames.length - 1].getPts(timeResolution, preserveFraction);
		}
		
		return internalFrames[internalFrames.length - 1].getPts();
	}
	
	/**
	 * Returns logical duration of first frame of the track.
	 * 
	 * @param trackId			Track ID
	 * @param timeResolution 	Desired time resolution in Hz; if not positive, raw clock units are returned.
	 * @param preserveFraction	If set rounds to nearest, otherwise truncates.
	 * @return					Logical duration or -1 in case of an error.
	 */
	public long getTrackFrameLogicalDuration(int trackId, long timeResolution, boolean preserveFraction) {
		Track track = searchTrack(trackId, true);
		if (track == null) {
			return -1;
		}
		
		InternalFrame[] internalFrames = track.getFrames();
		if (internalFrames == null || internalFrames.length == 0) {
			return -1;
		}
		
		if (timeResolution > 0) {
			return internalFrames[0].getLogicalDuration(timeResolution, preserveFraction);
		}
		
		return internalFrames[0].getLogicalDuration();
	}
	
	/**
	 * Returns logical duration of a track.
	 * 
	 * @param trackId			Track ID
	 * @param timeResolution 	Desired time resolution in Hz; if negative, raw clock units are returned.
	 * @param preserveFraction	If set rounds to nearest, otherwise truncates.
	 * @return					Track duration or -1 in case of an error.
	 */
	public long getTrackDuration(int trackId, long timeResolution, boolean preserveFraction) {
		Track track = searchTrack(trackId, true);
		if (track == null) {
			return -1;
		}
		
		InternalFrame[] internalFrames = track.getFrames();
		if (internalFrames == null || internalFrames.length == 0) {
			return -1;
		}
		
		// Span from first to last PTS, plus the first frame's duration. Example: PTS 0 and 9000
		// with duration 3000 gives 12000 ticks, which is 133 at 1000 Hz from a 90000 Hz clock.
		long trackDuration = internalFrames[internalFrames.length - 1].getPts() -
							 internalFrames[0].getPts() +
							 internalFrames[0].getLogicalDuration();

		// Only a negative resolution returns raw units; zero goes to transform() and yields -1.
		if (timeResolution < 0) {
			return trackDuration;
		}
		
		return InternalFrame.transform(trackDuration, internalFrames[0].getClockRate(), timeResolution, preserveFraction);
	}
	
	/**
	 * Returns video track clock rate.
	 * 
	 * @return		Video track clock rate in Hz or -1 in case of an error
	 */
	public long getVideoClockRate() {
		// getFirstTrackId() returns -1 when no track matches. The <= 0 test also rejects a track
		// with ID 0.
		int trackId = getFirstTrackId(true, Track.TRACK_TYPE_H264);
		if (trackId <= 0) {
			return -1;
		}
		
		return getTrackClockRate(trackId);
	}
	
	/**
	 * Calculates PTS time of the first frame of the video track.
	 * 
	 * @param timeResolution 	Desired time resolution in Hz.
	 * @param preserveFraction	If set rounds to nearest, otherwise truncates.
	 * @return PTS time in timeResolution units or -1 in case of an error.
	 */
	public long getVideoFirstPts(long timeResolution, boolean preserveFraction) {
		int trackId = getFirstTrackId(true, Track.TRACK_TYPE_H264);
		if (trackId <= 0) {
			return -1;
		}
		
		return getTrackFirstPts(trackId, timeResolution, preserveFraction);
	}
	
	/**
	 * Calculates PTS time of the last frame of the video track.
	 * 
	 * @param timeResolution 	Desired time resolution in Hz.
	 * @param preserveFraction	If set rounds to nearest, otherwise truncates.
	 * @return PTS time in timeResolution units or -1 in case of an error.
	 */
	public long getVideoLastPts(long timeResolution, boolean preserveFraction) {
		int trackId = getFirstTrackId(true, Track.TRACK_TYPE_H264);
		if (trackId <= 0) {
			return -1;
		}
		
		return getTrackLastPts(trackId, timeResolution, preserveFraction);
	}
	
	/**
	 * Returns logical duration of first frame of the video track.
	 * 
	 * @param timeResolution 	Desired time resolution in Hz.
	 * @param preserveFraction	If set rounds to nearest, otherwise truncates.
	 * @return Logical duration in timeResolution units
	 */
	public long getVideoFrameLogicalDuration(long timeResolution, boolean preserveFraction) {
		int trackId = getFirstTrackId(true, Track.TRACK_TYPE_H264);
		if (trackId <= 0) {
			return -1;
		}
		
		return getTrackFrameLogicalDuration(trackId, timeResolution, preserveFraction);		
	}
	
	/**
	 * Returns logical duration of the video track.
	 * 
	 * @param timeResolution 	Desired time resolution in Hz.
	 * @param preserveFraction	If set rounds to nearest, otherwise truncates.
	 * @return Video track duration or -1 for an error
	 */
	public long getVideoDuration(long timeResolution, boolean preserveFraction) {
		int trackId = getFirstTrackId(true, Track.TRACK_TYPE_H264);
		if (trackId <= 0) {
			return -1;
		}
		
		return getTrackDuration(trackId, timeResolution, preserveFraction);
	}
	
	/**
	 * Returns audio track clock rate.
	 * 
	 * @return		Audio track clock rate in Hz or -1 in case of an error
	 */
	public long getAudioClockRate() {
		int trackId = getFirstTrackId(true, Track.TRACK_TYPE_AAC);
		if (trackId <= 0) {
			return -1;
		}
		
		return getTrackClockRate(trackId);
	}
	
	/**
	 * Returns PTS of the first frame of audio track.
	 * 
	 * @param timeResolution 	Desired time resolution in Hz.
	 * @param preserveFraction	If set rounds to nearest, otherwise truncates.
	 * @return  				PTS time in timeResolution units or -1 in case of an error.
	 */
	public long getAudioFirstPts(long timeResolution, boolean preserveFraction) {
		int trackId = getFirstTrackId(true, Track.TRACK_TYPE_AAC);
		if (trackId <= 0) {
			return -1;
		}
			
		return getTrackFirstPts(trackId, timeResolution, preserveFraction);
	}
	
	/**
	 * Returns PTS of the last frame of audio track.
	 * 
	 * @param timeResolution 	Desired time resolution in Hz.
	 * @param preserveFraction	If set rounds to nearest, otherwise truncates.
	 * @return 	PTS time in timeResolution units or -1 in case of an error.
	 */
	public long getAudioLastPts(long timeResolution, boolean preserveFraction) {
		int trackId = getFirstTrackId(true, Track.TRACK_TYPE_AAC);
		if (trackId <= 0) {
			return -1;
		}

		return getTrackLastPts(trackId, timeResolution, preserveFraction);
	}
	
	/**
	 * Returns logical duration of first frame of the audio track.
	 * 
	 * @param timeResolution 	Desired time resolution in Hz.
	 * @param preserveFraction	If set rounds to nearest, otherwise truncates.
	 * @return Logical duration in timeResolution units
	 */
	public long getAudioFrameLogicalDuration(long timeResolution, boolean preserveFraction) {
		int trackId = getFirstTrackId(true, Track.TRACK_TYPE_AAC);
		if (trackId <= 0) {
			return -1;
		}
	
		return getTrackFrameLogicalDuration(trackId, timeResolution, preserveFraction);		
	}
	
	
	/**
	 * Returns logical duration of the audio track.
	 * 
	 * @param timeResolution 	Desired time resolution in Hz.
	 * @param preserveFraction	If set rounds to nearest, otherwise truncates.
	 * @return Audio track duration or -1 for an error
	 */
	public long getAudioDuration(long timeResolution, boolean preserveFraction) {
		int trackId = getFirstTrackId(true, Track.TRACK_TYPE_AAC);
		if (trackId <= 0) {
			return -1;
		}
		
		return getTrackDuration(trackId, timeResolution, preserveFraction);
	}
	
	/**
	 * Returns PTS time of the first frame of all tracks.
	 * 
	 * @param timeResolution 	Desired time resolution in Hz.
	 * @param preserveFraction	If set rounds to nearest, otherwise truncates.
	 * @return  				PTS time in timeResolution units or -1 in case of an error.
	 */
	public long getFirstPts(long timeResolution, boolean preserveFraction) {
		// Returns the smallest first-frame PTS over all tracks with frames. Each value is
		// converted before comparing, and -1 means none found yet.
		long rv = -1;
		
		if (timeResolution <= 0) {
			return rv;
		}
		
		Map<Integer, Track> tracks = getTracks(true);
		if (tracks == null || tracks.isEmpty()) {
			return rv;
		}
		
		for (Map.Entry<Integer, Track> entry : tracks.entrySet()) {
			InternalFrame[] frames = entry.getValue().getFrames();
			if (frames == null || frames.length == 0) {
				continue;
			}
				
			long pts0 = frames[0].getPts(timeResolution, preserveFraction);
			
			if (rv < 0) {
				rv = pts0;
				continue;
			}
			
			rv = (rv > pts0 ? pts0 : rv);
		}	
		
		return rv;			
	}
	
	/**
	 * Returns PTS time of the last frame of all tracks.
	 * 
	 * @param timeResolution 	Desired time resolution in Hz.
	 * @param preserveFraction	If set rounds to nearest, otherwise truncates.
	 * @return 	PTS time in timeResolution units or -1 in case of an error.
	 */
	public long getLastPts(long timeResolution, boolean preserveFraction) {
		// Returns the largest last-frame PTS over all tracks, using the same -1 "not set"
		// convention.
		long rv = -1;
		
		if (timeResolution <= 0) {
			return rv;
		}
		
		Map<Integer, Track> tracks = getTracks(true);
		if (tracks == null || tracks.isEmpty()) {
			return rv;
		}
		
		for (Map.Entry<Integer, Track> entry : tracks.entrySet()) {
			InternalFrame[] frames = entry.getValue().getFrames();
			if (frames == null || frames.length == 0) {
				continue;
			}
				
			long pts0 = frames[frames.length - 1].getPts(timeResolution, preserveFraction);
			
			if (rv < 0) {
				rv = pts0;
				continue;
			}
			
			rv = (rv < pts0 ? pts0 : rv);
		}	
		
		return rv;			
	}
	
	
	/**
	 * Returns logical duration of all tracks.
	 * 
	 * @param timeResolution 	Desired time resolution in Hz.
	 * @param preserveFraction	If set rounds to nearest, otherwise truncates.
	 * @return Tracks logical duration or -1 for an error
	 */
	public long getDuration(long timeResolution, boolean preserveFraction) {
		// Spans from the earliest first PTS to the latest end, where an end is the last PTS plus
		// the last frame's duration. Example: video 0 to 1040 and audio 20 to 1031 give 1040.
		long origin = 1;
		long rv = -1;
		
		if (timeResolution <= 0) {
			return -1;
		}
		
		Map<Integer, Track> tracks = getTracks(true);
		if (tracks == null || tracks.isEmpty()) {
			return -1;
		}
		
		
		for (Map.Entry<Integer, Track> entry : tracks.entrySet()) {
			InternalFrame[] frames = entry.getValue().getFrames();
			if (frames == null || frames.length == 0) {
				continue;
			}
				
			long pts0 = frames[0].getPts(timeResolution, preserveFraction);
			long pts1 = frames[frames.length - 1].getPts(timeResolution, preserveFraction);
			pts1 += frames[frames.length - 1].getLogicalDuration(timeResolution, preserveFraction);
			
			if (rv < 0) {
				origin = pts0;
				rv = pts1;
				continue;
			}
			
			rv = (rv < pts1 ? pts1 : rv);
			origin = (origin > pts0 ? pts0 : origin);
		}	
		
		return rv - origin;		
	}
	
	/**
	 * Releases all resources, including the native parser object.
	 */
	public void release() {
		// Any native-calling method used after this throws NullPointerException, since _pointer is
		// 0.
		_constantBuffer = null;
		_sourceFilePath = null;
		_info = null;
		_tracks = null;		
		MP4ParserFree(_pointer);
		_pointer = 0;
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////
	//	
	// 		PRIVATE AUXILIARY METHODS
	//
	//////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Attempts to retrieve the track specified by its ID from loaded list of tracks.
	 *  
	 * @param trackId 		ID of the track
	 * @param loadFrames	Shows whether to load their frame list additionally.
	 * @return 				target Track structure or null if not found.
	 */
	private Track searchTrack(int trackId, boolean loadFrames) {
		// Returns null both when tracks cannot be loaded and when the ID is absent.
		Map<Integer, Track> tracks = getTracks(loadFrames);
		if (tracks == null) {
			return null;
		}
		
		return tracks.get(trackId);
	}
	
	/**
	 * Attempts to retrieve the track ID of first found track specified by its type from loaded list of tracks.
	 * 
	 * @param loadFrames	Shows whether to load their frame list additionally.
	 * @param trackType		Type of searched track
	 * @return				Track ID of the found track or -1.
	 */
	private int getFirstTrackId(boolean loadFrames, int trackType) {
		// Returns the lowest matching ID, because the map is ordered by ID.
		Map<Integer, Track> tracks = getTracks(loadFrames);
		if (tracks == null) {
			return -1;
		}
	
		for (Map.Entry<Integer, Track> entry : tracks.entrySet()) {
			Track track = entry.getValue();
			if (track.getType() == trackType) {
				return entry.getKey();
			}
		}
		
		return -1;
	}
	
	/**
	 * Retrieves specified track structure from the initialized parser by JNI layer.
	 * 
	 * 
	 * @param trackId 		ID of the track
	 * @param loadFrames	Whether loading their frame list is desired.
	 * @return 				target Track structure or null if not found.
	 */
	private Track getTrackInternal(int trackId, boolean loadFrames) throws NullPointerException {
		if (_pointer == 0) {
			throw new NullPointerException("Unable to initialize internal JNI object");
		}

		Track track = new Track();
		if (GetTrack(_pointer, trackId, loadFrames, track)) {
			// Frames are walked only when requested, since getFrames() is otherwise not expected
			// to be populated.
			if (_sourceFilePath != null && loadFrames) {
				for (InternalFrame frame : track.getFrames()) {
					frame._sourceFilePath = _sourceFilePath;					
				}
			}

			return track;
		}
		
		return null;
	}

	//////////////////////////////////////////////////////////////////////////////////////
	//
	// 		NATIVE JNI METHODS IMPLEMENTATION (declaration only) 
	//
	/////////////////////////////////////////////////////////////////////////////////////

	private native static long MP4ParserInit();
	private native static void MP4ParserFree(long mp4Parser);
	private native static int FeedFile(long mp4Parser, String sourceMediaFilename);
	
	private native static void FeedDataBegin(long mp4Parser);
	private native static int FeedDataChunk(long mp4Parser, byte[] buffer, int offs, int bufLen);
	private native static int FeedDataEnd(long mp4Parser);
	
	private native static int FeedCompleteData(long mp4Parser, byte[] buffer, int offs, int bufLen);
	private native static ByteBuffer GetJNIBuffer(long mp4Parser);

	private native static Info GetInfo(long mp4Parser);
	private native static int[] GetTrackIds(long mp4Parser);
	/**
	 * Fills the passed Track and reports success; false drops the track.
	 */
	private native static boolean GetTrack(long mp4Parser, int trackId, boolean loadFrames, Track track);
	private native static boolean GetFrames(long mp4Parser, int trackId, Track track);
	/**
	 * Fills the passed InternalFrame; false makes getFrame() return null.
	 */
	private native static boolean GetFrame(long mp4Parser, int trackId, int frameIdx, Track track, InternalFrame frame);
}
