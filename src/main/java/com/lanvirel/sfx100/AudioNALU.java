/*
 * Accumulates one audio unit's bytes in an okio Buffer, through the constructor and appendData,
 * then turns them into an AudioFrameBuffer stamped with the current timestamp; the session field
 * is only stored and returned.
 */
package com.lanvirel.sfx100;

import java.nio.ByteBuffer;

import okio.Buffer;

public class AudioNALU {

    private Buffer nData;
    private MediaSession session;
    private long timestamp;


    public AudioNALU(byte[] inData) {
        nData = new Buffer();
        nData.write(inData);

    }

    public AudioFrameBuffer getSampleBuffer() {
        // The bytes are read from a clone, and nData is cleared further down, so a second call
        // returns an empty frame.
        Buffer localBuffer = nData.clone();


        ByteBuffer sBuffer = ByteBuffer.allocate((int) localBuffer.size());

        byte[] nalData = localBuffer.readByteArray();

        // After put, the following flip sets position to 0 and limit to the byte count, so readers
        // see the whole payload.
        sBuffer.put(nalData);
        ((java.nio.Buffer) sBuffer).flip();

        AudioFrameBuffer newFBuffer = new AudioFrameBuffer(sBuffer, getTimestamp());

        // release local buffer - data stored to frame buffer
        localBuffer.clear();

        // release nData - copy to frame buffer complete
        nData.clear();

        return newFBuffer;
    }

    public void appendData(byte[] data) { nData.write(data);}
    /**
     * Reading consumes the bytes, leaving nData empty afterwards.
     */
    public byte[] getDataBuffer() { return nData.readByteArray(); }
    public MediaSession getSession() {
        return session;
    }
    public long getTimestamp() {return timestamp;}

    public void setSession(MediaSession session) {
        this.session = session;
    }
    public void setTimestamp(long stamp) {timestamp = stamp;}
}
