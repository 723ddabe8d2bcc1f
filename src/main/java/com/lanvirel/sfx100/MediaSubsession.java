/*
 * Holds one SDP m= line as built by MediaSession: its media name, port field, transport profile
 * and the attributes gathered from the a= lines that follow it.
 */
package com.lanvirel.sfx100;

class MediaSubsession  {
    private MediaSubsessionAttributes attributes;
    private String clientPort;
    private String media;
    /**
     * The transport profile field, such as "RTP/AVP".
     */
    private String type;


    public MediaSubsessionAttributes getAttributes() {
        return this.attributes;
    }

    public String getClientPort() {
        return this.clientPort;
    }

    public String getMedia() {
        return this.media;
    }

    public String getType() {
        return this.type;
    }

    public void setAttributes(MediaSubsessionAttributes attributes) {
        this.attributes = attributes;
    }

    public void setClientPort(String clientPort) {
        this.clientPort = clientPort;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public void setType(String type) {
        this.type = type;
    }
}
