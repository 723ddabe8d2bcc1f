package com.lanvirel.sfx100;

import android.util.Log;

import okio.Buffer;

public class RTCP {
    private boolean bye;
    private Buffer rtpData;

    public RTCP(Buffer moofData) {
        this.rtpData = moofData;
        this.rtpData.readByte();
        int rtcpType = this.rtpData.readByte() & 255;
        Log.d("RTCP", "RTCP packet type = " + rtcpType);
        if (rtcpType == 203) {
            this.bye = true;
        }
    }

    public boolean isBye() {
        return this.bye;
    }
}
