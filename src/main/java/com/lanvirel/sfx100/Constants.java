/*
 * Lists the states an RTSP session can be in, including the transitional PAUSING and RESTARTING.
 */
package com.lanvirel.sfx100;

public interface Constants {
    enum RTSPState {
        STARTED, PLAYING, PAUSING, PAUSED, STOPPED, RESTARTING
    }
}
