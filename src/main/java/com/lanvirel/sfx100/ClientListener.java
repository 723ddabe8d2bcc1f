/*
 * Declares the callbacks through which a stream client reports session state, media formats, video
 * and audio frames, ticks, failures, redirects, buffering and log text. Most of them carry the
 * RTSP session id.
 */
package com.lanvirel.sfx100;

import android.media.MediaFormat;

public interface ClientListener {
    void clientStopped(int rtspSessionID);
    void clientStarted(int rtspSession);
    void clientPlaying(int rtspSessionID);
    void clientPaused(int rtspSessionID);
    void clientMediaFormatReady(MediaFormat mediaFormat, StreamInfo streamInfo, int rtspSessionID);
    void clientAudioMediaFormatReady(MediaFormat mediaFormat, int rtspSessionID);

    /**
     * The frame callbacks carry no session id, unlike the state callbacks.
     */
    void clientFrame(VideoFrameBuffer buffer, boolean isKeyFrame);
    void clientAudioFrame(AudioFrameBuffer buffer);

    void clientTick(long tick);
    void clientFailed(int errorCode, int rtspSessionID);
    void clientRedirect(RTSPRedirect redirect, int rtspSessionID);
    void clientBuffering(boolean start, int rtspSessionID);
    void clientLog(String output);
}
