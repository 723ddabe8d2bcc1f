/*
 * Builds one H.264 NAL unit in Annex B form in an okio Buffer: a 00 00 00 01 start code, an
 * optional rebuilt header byte, then the payload, with later fragments added by appendData.
 * getSampleBuffer copies the bytes into a VideoFrameBuffer with the key-frame flag, timestamp and
 * tick, then empties the buffer. The setters must run before it, and each unit is handed out once.
 */
package com.lanvirel.sfx100;

import java.nio.ByteBuffer;

import okio.Buffer;

class NALU {
    private Buffer nData = new Buffer();
    private int nri;
    private MediaSession session;
    private long tick;
    private long timestamp;
    private int type;

    public NALU(byte[] nalu, int nalHeader, boolean insertHeader) {
        this.nData.write(new byte[]{0, 0, 0, 1});
        if (insertHeader) {
            // Only the low byte of nalHeader is written; fragmented units pass the nri bits plus
            // the original type here, e.g. 0x60 + 5 = 0x65.
            this.nData.writeByte(nalHeader);
        }
        this.nData.write(nalu);
    }

    public VideoFrameBuffer getSampleBuffer() {
        Buffer tbuf = this.nData.clone();
        ByteBuffer buf = ByteBuffer.allocate((int) tbuf.size());
        buf.put(tbuf.readByteArray());
        buf.flip();
        VideoFrameBuffer rc = new VideoFrameBuffer(buf, isKeyFrame(), getTimestamp(), getTick());
        tbuf.clear();
        this.nData.clear();
        return rc;
    }

    public void appendData(byte[] data) {
        this.nData.write(data);
    }

    public byte[] getDataBuffer() {
        // Reading consumes the bytes, so the buffer is empty afterwards.
        return this.nData.readByteArray();
    }

    public int getNri() {
        return this.nri;
    }

    public MediaSession getSession() {
        return this.session;
    }

    public long getTick() {
        return this.tick;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public int getType() {
        return this.type;
    }

    public boolean isKeyFrame() {
        // H.264 type 5 is an IDR slice.
        return this.type == 5;
    }

    public void setNri(int nri) {
        this.nri = nri;
    }

    public void setSession(MediaSession session) {
        this.session = session;
    }

    public void setTick(long tick) {
        this.tick = tick;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(int type) {
        this.type = type;
    }
}
