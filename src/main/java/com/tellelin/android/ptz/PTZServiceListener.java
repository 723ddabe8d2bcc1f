package com.tellelin.android.ptz;

/**
 * Result of a PTZ command sent to the server.
 */
public interface PTZServiceListener {
    void onPTZCommandExecuted(boolean success);
}
