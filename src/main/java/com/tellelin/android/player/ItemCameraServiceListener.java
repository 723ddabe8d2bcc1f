/*
 * Callbacks for a camera list item's live stream request: success delivers the stream with its
 * token and the item's player manager, while failure passes the item's view holder instead.
 */
package com.tellelin.android.player;

import com.tellelin.android.data.LiveStreamCameraTO;
import com.tellelin.android.home.peopleCounter.CameraRecyclerListAdapter;
import com.tellelin.android.player.managers.ItemMediaPlayerManager;

public interface ItemCameraServiceListener {

    void handleLiveStreamWithToken(LiveStreamCameraTO cameraLiveStreamTO, ItemMediaPlayerManager itemMediaPlayerManager);


    void handleLiveStreamFailure(CameraRecyclerListAdapter.ViewHolder holder, ItemMediaPlayerManager itemMediaPlayerManager);

}
