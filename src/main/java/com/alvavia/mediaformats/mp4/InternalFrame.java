package com.alvavia.mediaformats.mp4;

/**
 * Instances are passed to the native parser through Parser to be filled; no setters exist here.
 * All times are in _clockRate units.
 */
public class InternalFrame {
    private Track _track;
	// Frame flags
	private long _flags;
	// Frame offset
	private long _dataOffset;
	// Frame length
	private int _dataLength;
	// Clock rate
	private long _clockRate;
	// DTS of the frame in clockRate units
	private long _dts;
	// CTS offset, relative to DTS
	private long _cts;
	// Logical duration of the frame
	private long _logicalDuration;

	// File path passed to Parser.feedFile() for parsing.
	protected String _sourceFilePath;
	
	  public String toString() {
		  return String.format(
				  "%3d 0x%08x 0x%016x 0x%08x %11d %6d %6d %6d %s",
				  (_track != null ? _track.getId() : 0), _flags, _dataOffset, _dataLength, 
				  getDts(1000,true), getPts(1000,true), _clockRate, getLogicalDuration(1000,true), _sourceFilePath
				  );
	  }

	  public Track getTrack() {
		  return _track;
	  }
	  
	  public long getFlags() {
		  return _flags;		  
	  }
				
	  public long getDataOffset() {
		  return _dataOffset;		  
	  }
	  
	  public int getDataLength() {
		  return _dataLength;
	  }
	  
	  public long getClockRate() {
		  return _clockRate;		  
	  }

	  public long getDts() {
		  return _dts;
	  }

	  public long getCts() {
		  return _cts;
	  }

	  public long getPts() {
		  // PTS in clock units is DTS plus the CTS offset.
		  return _dts + _cts;
	  }

	  public long getLogicalDuration() {
		  return _logicalDuration;
	  }
	  
	  /**
	   * Returns DTS value.
	   * 
	   * @param timeResolution 	Desired time resolution in Hz.
	   * @param preserveFraction	If set rounds to nearest, otherwise truncates.
	   * @return DTS value or -1 for an error.
	   */
	  public long getDts(long timeResolution, boolean preserveFraction) {
		  return transform(_dts, _clockRate, timeResolution, preserveFraction);
	  }
	  
	  /**
	   * Returns CTS value.
	   * 
	   * @param timeResolution 	Desired time resolution in Hz.
	   * @param preserveFraction	If set rounds to nearest, otherwise truncates.
	   * @return CTS value or -1 for an error.
	   */
	  public long getCts(long timeResolution, boolean preserveFraction) {
		  return transform(_cts, _clockRate, timeResolution, preserveFraction);
	  }
	  	  
	  /**
	   * Returns PTS value.
	   * 
	   * @param timeResolution 	Desired time resolution in Hz.
	   * @param preserveFraction	If set rounds to nearest, otherwise truncates.
	   * @return PTS value or -1 for an error.
	   */
	  public long getPts(long timeResolution, boolean preserveFraction) {
		  return transform(_dts + _cts, _clockRate, timeResolution, preserveFraction);
	  }

	  /**
	   * Returns logical duration of a frame.
	   * 
	   * @param timeResolution 	Desired time resolution in Hz.
	   * @param preserveFraction	If set rounds to nearest, otherwise truncates.
	   * @return Frame logical duration or -1 for an error.
	   */
	  public long getLogicalDuration(long timeResolution, boolean preserveFraction) {
		  return transform(_logicalDuration, _clockRate, timeResolution, preserveFraction);
	  }
	  
	  /**
	   * Rescales time from clockRate to timeResolution. Example: 45 ticks at 90000 Hz to 1000 Hz
	   * gives (45000 + 45000) / 90000 = 1 when rounded, and 45000 / 90000 = 0 when truncated.
	   */
	  public static long transform(long time, long clockRate, long timeResolution, boolean preserveFraction) {
		  long rv;
		  
		  // Returns -1 for any non-positive rate or negative time, so callers cannot tell a
		  // negative time from bad rates.
		  if (timeResolution <= 0 || clockRate <= 0 || time < 0) {
			  return -1;
		  }
		  
		  // Equal rates return time unchanged, with no rounding applied.
		  if (clockRate == timeResolution) {
			  return time;
		  }
		  
		  if (preserveFraction) {
			  // Adding half the clock rate before dividing rounds to nearest. The product is
			  // formed in a long first, so very large times can overflow before the division.
			  rv = (time * timeResolution + (clockRate >> 1)) / clockRate;
		  }
		  else {
			  rv = (time * timeResolution) / clockRate;
		  }
		  
		  return rv;
	  }
	  
	  public String getSourceFilePath() {
		  return _sourceFilePath;
	  }
}
