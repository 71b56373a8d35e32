package com.alvavia.mediaformats.mp4;

import com.alvavia.mediaformats.mp4.info.Info;

/**
 * Pairs parsed Info with an error code; both start unset.
 */
class InfoWrapper {
	/**
	 * Parsed information available to caller.
	 */
	Info _info = null;
	/**
	 * Error code.
	 */
	long _errorCode = 0;

	public InfoWrapper() {}
}
