/*
 * Record that also carries the PlayBackUrlTO used to play it back; the record fields themselves
 * come from RecordTO.
 */
package com.tellelin.android.data;

public class RecordUrlTO extends RecordTO{
    private PlayBackUrlTO playBackUrl;

    public RecordUrlTO() {
    }

    public RecordUrlTO(PlayBackUrlTO playBackUrl) {
        this.playBackUrl = playBackUrl;
    }

    public PlayBackUrlTO getPlayBackUrl() {
        return playBackUrl;
    }

    public void setPlayBackUrl(PlayBackUrlTO playBackUrl) {
        this.playBackUrl = playBackUrl;
    }

}
