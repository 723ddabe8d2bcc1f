/*
 * Reports a LiveStreamCameraTO on success, or a failure without any details; same shape as
 * GetItemLiveStreamListener.
 */
package com.tellelin.android.network.rest.responses.listeners;

import com.tellelin.android.data.LiveStreamCameraTO;

public interface GetLiveStreamListener {
    void onLiveStreamRetrievedSuccessfully(LiveStreamCameraTO liveStream);

    void onLiveStreamRetrievedFailure();
}
