package com.lanvirel.sfx100;

import android.util.Log;

import java.io.EOFException;

import okio.Buffer;

public class RTCP {
    private boolean bye;
    private Buffer rtpData;

    public RTCP(Buffer moofData) throws EOFException {
        this.rtpData = moofData;
        // A compound packet holds several: each has its type second and its length, in 32-bit
        // words less one, third and fourth.
        while (this.rtpData.size() >= 4) {
            this.rtpData.readByte();
            int rtcpType = this.rtpData.readByte() & 255;
            Log.d("RTCP", "RTCP packet type = " + rtcpType);
            if (rtcpType == 203) {
                this.bye = true;
            }
            long length = (this.rtpData.readShort() & 0xFFFF) * 4L;
            this.rtpData.skip(Math.min(this.rtpData.size(), length));
        }
    }

    public boolean isBye() {
        return this.bye;
    }
}
