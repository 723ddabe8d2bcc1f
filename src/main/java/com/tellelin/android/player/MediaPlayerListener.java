package com.tellelin.android.player;

/**
 * This interface is used to notify player state changes
 */
public interface MediaPlayerListener {

    /** Called on each position change event */
    void onMediaPlayerPositionChanged();

    /** Called on the encounter of a critical error by the player */
    void onMediaPlayerEncounteredError();

    /** Called when the player has stopped */
    void onMediaPlayerStopped();

    /** Called when the player has hit a pause signal */
    void onMediaPlayerPaused();

    /** Called when the player has reached the end of the stream */
    void onMediaPlayerEndReached();

    /** Called when we need to resize the surfaceview */
     void setSurfaceViewSize(int width, int height);

}
