package com.tellelin.android.player;

import com.tellelin.android.data.LiveStreamCameraTO;

/**
 * Single callback that receives the camera's live stream object along with its token.
 */
public interface CameraServiceListener {

    /** Interface to throw an event when the live stream with its token is available */
    void handleLiveStreamWithToken(LiveStreamCameraTO cameraLiveStreamDto);

}
