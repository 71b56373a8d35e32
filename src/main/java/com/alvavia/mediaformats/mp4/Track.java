package com.alvavia.mediaformats.mp4;

/**
 * Fields are filled by the native parser through Parser, and there are no setters.
 */
public class Track {

	// TRACK TYPE: UNKNOWN
	public static final int TRACK_TYPE_UNKNOWN 	= -1;
	// TRACK TYPE: AUDIO AAC
	public static final int TRACK_TYPE_AAC 	= 0;
	// TRACK TYPE: VIDEO H.264
	public static final int TRACK_TYPE_H264 	= 1;

	// Track ID
	 private int _id;
	// Track type
	private int _type = TRACK_TYPE_UNKNOWN;
	// Codec specific data
	private byte[] _codecData;
	// Frame count
	private long _framesCount;
	// Max frame size
	private long _maxFrameSize;
	// Frame list
	private InternalFrame[] _frames;
	
	  public String toString() {
		  // Every type other than AAC, including unknown, is printed as H.264.
		  return 
				  "id: " + _id +
				  "; type: " + (_type == Track.TRACK_TYPE_AAC ? "  AAC" : "H.264") +
				  "; codeclength: " + (_codecData != null ? _codecData.length : 0) +
			      "; framesCount: " + _framesCount +
				  "; maxFrameSize: " + _maxFrameSize;
	  }
	  
	  public int getId() {
		  return _id;
	  }
	
	  public int getType() {
		  return _type;
	  }
	  
	  public byte[] getCodecData() {
		  return _codecData;
	  }
	  
	  public long getFramesCount() {
		  return _framesCount;		  
	  }
	  
	  public long getMaxFrameSize() {
		  return _maxFrameSize;
	  }
	  
	  public InternalFrame[] getFrames() {
		  return _frames;
	  }
	  
	  public long getClockRate() {
		  // Taken from the first frame. It is -1 until frames are loaded, which is why Parser
		  // loads frames before asking.
		  return (_frames == null || _frames.length == 0 ? -1 : _frames[0].getClockRate());
	  }
}
