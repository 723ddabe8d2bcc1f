/*
 * Handles the reply to an RTSP ANNOUNCE request: when checkTransaction accepts the reply, its body
 * is parsed as SDP into a new MediaSession.
 */
package com.lanvirel.sfx100;

class RTSPAnnounce extends RTSPCommand {
    private MediaSession mediaSession;

    public RTSPAnnounce() {
        setTag(RTSPTransaction.TAG_ANNOUNCE);
        setTransaction(new RTSPTransaction());
    }

    public void startWithURL(RTSPUrl url) {
    }

    /**
     * The success flag is cleared before checking, so a rejected reply leaves it false and keeps
     * the previous mediaSession.
     */
    public void receivedResponse(byte[] hdr, byte[] dataBuffer) {
        getTransaction().setResponse(new RTSPMessage(hdr, dataBuffer, isUseHTTP()));
        getTransaction().setTransactionSucceeded(false);
        boolean transactionSucceeded = false;
        if (getTransaction().checkTransaction()) {
            getTransaction().setTransactionSucceeded(true);
            transactionSucceeded = true;
        }
        if (transactionSucceeded) {
            parseSDP();
        }
    }

    public MediaSession getMediaSession() {
        return this.mediaSession;
    }

    public void parseSDP() {
        setMediaSession(new MediaSession(getTransaction().getResponse().getMessageBody()));
    }

    public void setMediaSession(MediaSession mediaSession) {
        this.mediaSession = mediaSession;
    }

}
