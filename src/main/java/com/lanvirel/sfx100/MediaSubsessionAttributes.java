/*
 * Holds the format number and a= attribute values of one SDP media line, filled in by MediaSession
 * while it parses. Map keys are upper case.
 */
package com.lanvirel.sfx100;

import java.util.Map;

class MediaSubsessionAttributes {
    private float bufferDelay;
    private String control;
    /**
     * Parameters of the a=fmtp line with upper-case keys, including PAYLOAD_TYPE and
     * SPROP-PARAMETER-SETS; null until such a line is seen.
     */
    private Map<String, String> fmtp;
    private int fraction;
    /**
     * Value of a=framerate truncated to an int, 0 when the line is absent.
     */
    private int frameRate;
    private int height;
    private String info;
    private boolean isNative;
    private String mimeType;
    /**
     * Format number from the m= line, compared against the RTP payload type by checkAudio; tag is
     * set to the same value.
     */
    private int payload;
    /**
     * Holds PAYLOAD_TYPE, CODEC and CLOCK from the a=rtpmap line, all as strings.
     */
    private Map<String, String> rtpMap;
    private int tag;
    private int width;


    public float getBufferDelay() {
        return this.bufferDelay;
    }

    public String getControl() {
        return this.control;
    }

    public Map<String, String> getFmtp() {
        return this.fmtp;
    }

    public int getFraction() {
        return this.fraction;
    }

    public int getFrameRate() {
        return this.frameRate;
    }

    public int getHeight() {
        return this.height;
    }

    public String getInfo() {
        return this.info;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public int getPayload() {
        return this.payload;
    }

    public Map<String, String> getRtpMap() {
        return this.rtpMap;
    }

    public int getTag() {
        return this.tag;
    }

    public int getWidth() {
        return this.width;
    }

    public boolean isNative() {
        return this.isNative;
    }

    public void setBufferDelay(float bufferDelay) {
        this.bufferDelay = bufferDelay;
    }

    public void setControl(String control) {
        this.control = control;
    }

    public void setFmtp(Map<String, String> fmtp) {
        this.fmtp = fmtp;
    }

    public void setFraction(int fraction) {
        this.fraction = fraction;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setNative(boolean isNative) {
        this.isNative = isNative;
    }

    public void setPayload(int payload) {
        this.payload = payload;
    }

    public void setRtpMap(Map<String, String> rtpMap) {
        this.rtpMap = rtpMap;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public void setWidth(int width) {
        this.width = width;
    }

}
