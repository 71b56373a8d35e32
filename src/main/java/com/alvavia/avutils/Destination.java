package com.alvavia.avutils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Class for signaling MP4 output from "convertTsToMp4Fragment"
 */
class Destination {

    private OutputStream _os = null;

    public Destination(OutputStream os) {
        _os = os;
    }

    /**
     * Called from native code as a callback
     * @return Number of bytes handled
     */
    int SignalOutputData(byte[] data) throws IOException {
       // Writes the whole chunk and reports its full length; an IOException propagates to the
       // native caller.
       _os.write(data);
       return data.length;
    }

}
