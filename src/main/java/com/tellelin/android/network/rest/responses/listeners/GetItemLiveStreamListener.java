/*
 * Reports a LiveStreamCameraTO on success, or a failure without any details; same shape as
 * GetLiveStreamListener.
 */
package com.tellelin.android.network.rest.responses.listeners;

import com.tellelin.android.data.LiveStreamCameraTO;

public interface GetItemLiveStreamListener {
    void onLiveStreamRetrievedSuccessfully(LiveStreamCameraTO camera);

    void onLiveStreamRetrievedFailure();
}
