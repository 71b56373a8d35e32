/*
 * Holds seek entries in a long buffer along with their time span.
 */
package com.alvavia.mediaformats.ubv;

import java.nio.LongBuffer;

class SeekInfo {
    LongBuffer _data;
    TimeSpan _timeSpan;
}
