/*
 * Describes one playback segment: a begin and end Date, the camera URL type used to play it, and
 * whether it can be seeked. It can be built empty and filled through setters, or filled all at
 * once through the four-argument constructor.
 */
package com.tellelin.android.data;

import com.tellelin.android.data.enums.CameraURLType;

import java.util.Date;

public class PlayBackChunkTO {

    private Date beginDate;
    private Date endDate;
    private CameraURLType urlType;
    private boolean seekable;

    public PlayBackChunkTO() {
    }

    /**
     * The Date objects are stored by reference, so changing them afterwards also changes what this
     * chunk reports. Nothing checks that beginDate comes before endDate.
     */
    public PlayBackChunkTO(Date beginDate, Date endDate, CameraURLType urlType,
            boolean seekable) {
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.urlType = urlType;
        this.seekable = seekable;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public CameraURLType getUrlType() {
        return urlType;
    }

    public boolean isSeekable() {
        return seekable;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setSeekable(boolean seekable) {
        this.seekable = seekable;
    }

    public void setUrlType(CameraURLType urlType) {
        this.urlType = urlType;
    }
}
