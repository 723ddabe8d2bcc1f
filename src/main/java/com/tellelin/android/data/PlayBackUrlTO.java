/*
 * Describes how to play back a stream: the URL, a start offset, an RTMP stream name, the stream
 * source, the camera URL type, and LAN and seekable flags. The offset is kept separate and is
 * merged into the URL only when getUrl is called, so setOffsetMs can be called before or after
 * setUrl.
 */
package com.tellelin.android.data;

import com.tellelin.android.data.enums.CameraURLType;
import com.tellelin.android.data.enums.StreamSource;

import java.io.Serializable;
import java.util.Locale;

public class PlayBackUrlTO implements Serializable {
    private boolean lan;
    /**
     * Merged into the URL by getUrl; a change here takes effect on the next getUrl call without
     * changing the stored url.
     */
    private long offsetMs;
    private String rtmpStreamName;
    private boolean seekable;
    private StreamSource streamSource;
    private String url;
    private CameraURLType urlType;

    public long getOffsetMs() {
        return offsetMs;
    }

    public String getRtmpStreamName() {
        return rtmpStreamName;
    }

    public StreamSource getStreamSource() {
        return streamSource;
    }

    /**
     * String.replace swaps every literal occurrence, so offsetMs 1500 turns "...?offset=0" into
     * "...?offset=1500". A URL without "offset=0" comes back unchanged. Locale.ROOT keeps the
     * digits ASCII. The stored url must be non-null or the call throws.
     */
    public String getUrl() {
        // Replaces the zero offset in the url with the actual offset.
        return  url.replace("offset=0", String.format(Locale.ROOT, "offset=%d", offsetMs));
    }

    public CameraURLType getUrlType() {
        return urlType;
    }

    public boolean isLan() {
        return lan;
    }

    public boolean isSeekable() {
        return seekable;
    }

    /**
     * Writes the same urlType field as setUrlType, so whichever setter runs last decides the
     * value.
     */
    public void setCameraURLType(CameraURLType cameraURLType) {
        this.urlType = cameraURLType;
    }

    public void setLan(boolean lan) {
        this.lan = lan;
    }

    public void setOffsetMs(long offsetMs) {
        this.offsetMs = offsetMs;
    }

    public void setRtmpStreamName(String rtmpStreamName) {
        this.rtmpStreamName = rtmpStreamName;
    }

    public void setSeekable(boolean seekable) {
        this.seekable = seekable;
    }

    public void setStreamSource(StreamSource streamSource) {
        this.streamSource = streamSource;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUrlType(CameraURLType urlType) {
        this.urlType = urlType;
    }

}
