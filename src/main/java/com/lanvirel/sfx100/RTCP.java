package com.lanvirel.sfx100;

import android.util.Log;

import java.io.EOFException;

import okio.Buffer;

public class RTCP {
    private boolean bye;
    private Buffer rtcpData;

    public RTCP(Buffer rtcpData) throws EOFException {
        this.rtcpData = rtcpData;
        // A compound packet holds several: each has its type second and its length, in 32-bit
        // words less one, third and fourth.
        while (this.rtcpData.size() >= 4) {
            this.rtcpData.readByte();
            int rtcpType = this.rtcpData.readByte() & 255;
            Log.d("RTCP", "RTCP packet type = " + rtcpType);
            if (rtcpType == 203) {
                this.bye = true;
            }
            long length = (this.rtcpData.readShort() & 0xFFFF) * 4L;
            this.rtcpData.skip(Math.min(this.rtcpData.size(), length));
        }
    }

    public boolean isBye() {
        return this.bye;
    }
}
