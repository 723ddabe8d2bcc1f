/*
 * Declares the controls a stream client exposes: lifecycle calls, seek time, frame size, source
 * RTSPUrl and the listener for its events.
 */
package com.lanvirel.sfx100;

public interface ClientInterface {
    void play();
    void pause();
    void start();
    void stop();
    void setTime(RTSPTime seekData);
    void setWidth(int width);
    void setHeight(int height);
    void setURL(RTSPUrl url);
    void setDelegate(ClientListener delegate);
    int getWidth();
    int getHeight();
}
