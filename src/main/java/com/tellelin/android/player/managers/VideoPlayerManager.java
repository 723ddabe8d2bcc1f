package com.tellelin.android.player.managers;

import android.content.Context;
import android.view.TextureView;

import com.tellelin.android.data.StreamingParamsDTO;
import com.tellelin.android.player.PlayerFragment;
import com.tellelin.android.player.player.PlayerConfig;

public class VideoPlayerManager {

    //  Constants /
    private final static String TAG = "VideoPlayerManager";

    //  Singleton /
    private static VideoPlayerManager instance;

    // Constructors /
    private VideoPlayerManager(Context context) {
    }

    // TODO: We should keep a weakreference of the Context rather than the Context itself in order to not make the instance attribute leak.
    private Context context;

    /**
     * Only the context from the first call is stored; contexts passed later are ignored.
     */
    public static VideoPlayerManager getInstance(Context context) {
        if (VideoPlayerManager.instance == null) {
            VideoPlayerManager.instance = new VideoPlayerManager(context);
            instance.context = context;
        }

        return VideoPlayerManager.instance;
    }

    //  METHODS
    public PlayerManager createPlayer(PlayerFragment playerActivity, TextureView textureView, StreamingParamsDTO streamingParams, boolean isBluetoothActivated) {
        PlayerConfig playerConfig = new PlayerConfig(isBluetoothActivated);
        PlayerManager player = new PlayerManager(context, playerConfig, playerActivity);
        if (player.createPlayer(textureView, streamingParams))
            return player;

        return null;
    }

}
