/*
 * Parses the fixed RTP header from the front of an okio Buffer in the constructor and leaves the
 * buffer at the payload, which getPayload returns as that same buffer. getTick turns the RTP
 * timestamp into a time offset using an RTSPTime, which must be set through setRtspTime first.
 */
package com.lanvirel.sfx100;

import java.io.IOException;

import okio.Buffer;

class RTP {
    private int csrc;
    private boolean extension;
    /**
     * Counts the header bytes consumed: 12 for the fixed part plus any skipped identifier and
     * extension.
     */
    private int headerLength;
    private boolean marker;
    private boolean padding;
    private int pt;
    private Buffer rtpData;
    private RTSPTime rtspTime;
    private int sequence;
    private int ssrc;
    private long timestamp;
    private int version;

    public RTP(Buffer data) {
        this.rtpData = data;
        this.headerLength = 0;
        int b;
        int extensionLength;
        long extHeaderWord;
        b = this.rtpData.readByte() & 255;
        // Version 2 is recorded only when the top two bits are 10; anything else gives 0.
        this.version = (b & 192) == 128 ? 2 : 0;
        this.padding = (b & 32) > 0;
        this.extension = (b & 16) > 0;
        this.csrc = b & 15;
        b = this.rtpData.readByte() & 255;
        this.marker = (b & 128) > 0;
        this.pt = b & 127;
        this.sequence = this.rtpData.readShort() & 65535;
        this.headerLength += 4;
        // The mask keeps the 32-bit timestamp unsigned: 0xFFFFFFFF, read as -1, becomes
        // 4294967295.
        this.timestamp = 4294967295L & ((long) this.rtpData.readInt());
        this.headerLength += 4;
        this.ssrc = this.rtpData.readInt();
        this.headerLength += 4;
        if (this.csrc == 1) {
            try {
                this.rtpData.skip(4);
            } catch (IOException e) {
            }
            this.headerLength += 4;
        }
        if (this.extension) {
            // The extension header word has a 16-bit profile, then a 16-bit length in 32-bit
            // words; a length of 2 skips 8 bytes.
            extHeaderWord = 4294967295L & ((long) this.rtpData.readInt());
            this.headerLength += 4;
            extensionLength = 65535 & ((int) extHeaderWord);
            try {
                this.rtpData.skip(extensionLength*4);
            } catch (IOException e) {

            }
            this.headerLength += extensionLength*4;
        }
    }

    /**
     * Example: timestamp 270000, RTP time 90000 and clock 90000 give 2; with an npt range starting
     * at 10, the result is 12.
     */
    public long getTick() {
        return this.rtspTime.getRangeType().equalsIgnoreCase("npt") ? this.rtspTime.getFrom() + ((this.timestamp - this.rtspTime.getRtpTime()) / this.rtspTime.getRtpClock()) : (this.timestamp - this.rtspTime.getRtpTime()) / this.rtspTime.getRtpClock();
    }

    private int ntohl(byte[] data) {
        int n = 0;
        for (int i = 0; i < 4; i++) {
            n = (n << 8) | data[i];
        }
        return n;
    }

    public Buffer getPayload() {
        return this.rtpData;
    }

    public int getPayloadType() {
        return this.pt;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setRtspTime(RTSPTime rtspTime) {
        this.rtspTime = rtspTime;
    }
}
