/*
 * Pairs an audio sample ByteBuffer with a timestamp, holding the buffer by reference.
 */
package com.lanvirel.sfx100;

import java.nio.ByteBuffer;

public class AudioFrameBuffer {


    private ByteBuffer sampleBuffer;
    private long timestamp;

    public AudioFrameBuffer(ByteBuffer sampleBuffer, long timestamp) {
        this.sampleBuffer = sampleBuffer;
        this.timestamp = timestamp;
    }

    public ByteBuffer getSampleBuffer() {return sampleBuffer;}
    public long getTimestamp() {return timestamp;}

    public void setSampleBuffer(ByteBuffer buffer) {
        sampleBuffer = buffer;
    }
    public void setTimestamp(long stamp) {
        // Unlike the constructor, the setter scales by 1000, so setTimestamp(5) stores 5000.
        timestamp = stamp*1000;
    }
}
