package com.tellelin.android.player;

/**
 * What PlayerFragment asks of its host activity.
 */
public interface PlayerFragmentListener {
    void modeFullScreen();

    void onMemoryReleased();

    void showOkAlert(int stringId);
}
