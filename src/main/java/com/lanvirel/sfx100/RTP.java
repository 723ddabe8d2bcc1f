package com.lanvirel.sfx100;

import java.io.IOException;
import java.nio.ByteOrder;

import okio.Buffer;

class RTP {
    private int csrc;
    private boolean extension;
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
        ByteOrder.nativeOrder();
        int b;
        int lsbValue;
        int extCsrcCount;
        long extHeaderWord;
        b = this.rtpData.readByte() & 255;
        boolean z = (b & 192) == 128;
        this.version = z ? 2 : 0;
        if ((b & 32) > 0) {
            z = true;
        } else {
            z = false;
        }
        this.padding = z;
        if ((b & 16) > 0) {
            z = true;
        } else {
            z = false;
        }
        this.extension = z;
        this.csrc = b & 15;
        b = this.rtpData.readByte() & 255;
        if ((b & 128) > 0) {
            z = true;
        } else {
            z = false;
        }
        this.marker = z;
        this.pt = b & 127;
        this.sequence = this.rtpData.readShort() & 65535;
        this.headerLength += 4;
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
            extHeaderWord = 4294967295L & ((long) this.rtpData.readInt());
            this.headerLength += 4;
            lsbValue = 65535 & ((int) extHeaderWord);
            extCsrcCount = lsbValue;
            try {
                this.rtpData.skip(extCsrcCount*4);
            } catch (IOException e) {

            }
            this.headerLength += extCsrcCount*4;
        }
    }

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

    public void setRtspTime(RTSPTime rTSPTime) {
        this.rtspTime = rTSPTime;
    }
}
