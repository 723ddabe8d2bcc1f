package com.tellelin.android.player;

/**
 * Remembers the index of the streaming params chosen per network name; -1 when none is stored.
 */
public interface StreamingParamsRepository {
    void removeStreamingParamsIndex(String cameraId);

    void setStreamingParamsIndex(String cameraId, int currentIndex);

    int getStreamingParamsIndex(String cameraId);
}
