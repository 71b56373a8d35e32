package com.alvavia.mediaformats.mp4;

import com.alvavia.media.IFrame;
import com.alvavia.media.utils.EnhancedByteBuffer;

import java.io.FileInputStream;
import java.nio.ByteBuffer;

/**
 * Exposes one InternalFrame as an IFrame. Payload bytes are read from the source file on demand,
 * so a frame whose source file path is null yields no data.
 */
public class Frame implements IFrame {

EnhancedByteBuffer _buffer = null;

	InternalFrame _internalFrame;
	
	public Frame(InternalFrame internalFrame) {
		_internalFrame = internalFrame;
	}
	
	public long getOffset() {
		// -1 marks a frame with no backing InternalFrame.
		return _internalFrame == null ? -1 : _internalFrame.getDataOffset();
	}
	
	public boolean isAudio() {
		return _internalFrame.getTrack().getType() == Track.TRACK_TYPE_AAC;
	}

	public boolean isKeyFrame() {
		// TODO: Need to handle this case
		return true;
	}
	
	public long getDts(int timeResolution, boolean preserveFraction) {
		return _internalFrame == null ? 0 : _internalFrame.getDts(timeResolution, preserveFraction);
	}

	@Override
	public long getPts(int timeResolution, boolean preserveFraction) {
		return _internalFrame == null ? 0 : _internalFrame.getPts(timeResolution, preserveFraction);
	}
	
	public int copyDataTo(ByteBuffer dstByteBuffer, int dstOffset) {
		int rv = 0;
		
		String sourceFilePath = _internalFrame.getSourceFilePath();
		if (sourceFilePath == null) {
			return 0;
		}
		
		FileInputStream srcFileStream = null;
		try {
			srcFileStream = new FileInputStream(sourceFilePath);
			srcFileStream.getChannel().position(_internalFrame.getDataOffset());
			
			int dstByteBufferPosition = dstByteBuffer.position();
			int dstByteBufferLimit = dstByteBuffer.limit();
			// Capping the limit makes the channel read stop after this frame's bytes. The caller's
			// limit is put back right after.
			dstByteBuffer.limit(dstByteBufferPosition + _internalFrame.getDataLength());
			int read = srcFileStream.getChannel().read(dstByteBuffer);
			dstByteBuffer.limit(dstByteBufferLimit);
			// A file that ends before the frame does gives no data.
			if (read != _internalFrame.getDataLength()) {
				return 0;
			}
			
			if (_internalFrame.getTrack().getType() == Track.TRACK_TYPE_H264) {
				int datapos = dstByteBuffer.position();
				
				// Conversion starts where the copied data began. It moves the buffer position
				// while writing start codes.
				if (! transformH264(dstByteBuffer, dstByteBufferPosition, _internalFrame.getDataLength())) {
					return 0;
				}
				
				// Puts the position back to just past the copied frame, as left by the read.
				dstByteBuffer.position(datapos);
			}
			
			// Reports the frame's declared length.
			rv = _internalFrame.getDataLength();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}
		finally {
			// A failed close turns the result into 0.
			try { if (srcFileStream != null) srcFileStream.close(); }
			catch (Exception ex) { ex.printStackTrace(); rv = 0; }
		}
		
		return rv;
	}
	
	
	/**
	 * The buffer is cached until close(). Returns null when the buffer could not be allocated or
	 * the frame's data could not be copied.
	 */
	public EnhancedByteBuffer getBuffer() throws Exception {
		if (_buffer != null) {
			return _buffer;
		}
		
		_buffer = new EnhancedByteBuffer(_internalFrame.getDataLength());
		if (_buffer.asByteBuffer() == null) {
			_buffer.close();
			_buffer = null;
			
			return null;
		}
		
		if (copyDataTo(_buffer.asByteBuffer(), 0) != _internalFrame.getDataLength()) {
			close();
			return null;
		}
		// Rewound, so the payload reads from 0 to limit.
		_buffer.asByteBuffer().position(0);
		
		return _buffer;
	}
	
	
    @Override
	public void close() throws Exception {
		if (_buffer != null) {
			_buffer.close();
			_buffer = null;
		}
	}
	
	  public String toString() {
		  return (
				  "DTS: " + _internalFrame.getDts(1000, true) + "; PTS: " + _internalFrame.getPts(1000, true) + "; sfp: " + _internalFrame.getSourceFilePath()
				  );
	  }
	  
	  /**
	   * Walks 4-byte big-endian length prefixes. For bytes 00 00 00 05 followed by five payload
	   * bytes, one NALU spans 9 bytes. Returns false unless the NALUs fill bufsize exactly, so a
	   * trailing tail of 1 to 4 bytes fails the final check.
	   */
	  private boolean transformH264(ByteBuffer avcc, int offs, int bufsize) {
		  int buflen = 0;
		  /*
		   * Convert frame from AVCC format to start code format: replace each 4-byte NALU length
		   * by a { 0, 0, 0, 1 } header in place.
		   */
		  while ((buflen + 4) < bufsize) {
			  int naluDataLen = ((((((((avcc.get(offs + buflen + 0) & 0xFF) << 8) | (avcc.get(offs + buflen + 1) & 0xFF)) << 8) | (avcc.get(offs + buflen + 2) & 0xFF)) << 8) | avcc.get(offs + buflen + 3) & 0xFF));

			  if ((buflen + 4 + naluDataLen) > bufsize) {
				  /*
				   * Sanity check: NALU data extends beyond the buffer and therefore data is broken.
				   */
				  return false;
			  }
			  
			  avcc.position(offs + buflen);
			  avcc.put((byte)0);
			  avcc.put((byte)0);
			  avcc.put((byte)0);
			  avcc.put((byte)1);

			  buflen += 4 + naluDataLen;
		  }
		
		  if (buflen != bufsize) {
			  return false;
		  }

		  return true;
	  }
}
