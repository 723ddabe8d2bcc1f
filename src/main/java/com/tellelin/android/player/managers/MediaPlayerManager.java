package com.tellelin.android.player.managers;

import android.view.TextureView;

import androidx.annotation.Nullable;

import com.tellelin.android.data.StreamingParamsDTO;
import com.tellelin.android.data.enums.CameraURLType;

import java.util.Date;

/**
 * Shares its methods with ItemMediaPlayerManager except playerId(). A change to a shared method
 * must be made in both interfaces to keep implementations in step.
 */
public interface MediaPlayerManager {

    /**
     * Closes and releases the media player resources.
     */
    void releasePlayer();

    /**
     * Start playing the media player
     */
    void playMediaPlayer(@Nullable String currentCameraUHash);

    /**
     * Pauses the media player
     */
    void pauseMediaPlayer(boolean fullPause);

    /**
     * Stops the media player
     */
    void stopMediaPlayer();

    /**
     * Sets if we should adjust the aspect ratio for the video or not.
     *
     * @param restoreBestAspectRatio If true the video will have the best dimension without crop.
     */
    void setAdjustVideo(boolean restoreBestAspectRatio);

    /**
     * Sets the LAN flag on true or false
     */
    void setIsLAN(boolean isLAN);

    void contextPaused();

    /**
     * Sets the time for the media player.
     *
     * @param time - System.currentTimeMillis()
     */
    void setPlayerTime(long time);

    /**
     * Loads the camera data.
     */
    void loadCamera(long cameraId);

    /**
     * Gets the live stream camera for the provided CameraURL.
     *
     * @param cameraId      The idCamera.
     * @param urlObjectStr  The object that holds the url for the LiveStream.
     */
    void getLiveStreamCamera(long cameraId, CameraURLType cameraURLType, String urlObjectStr);

    /**
     * Sets the time for the timeline.
     */
    void setTimelineTime(Date date);

    /**
     * Gets the time for the media player.
     */
    long getPlayerTime();

    /**
     * Sets the live flag.
     */
    void setIsLive(boolean isLive);

    /**
     * Returns if the player uses fallback comm type or not
     */
    boolean useFallbackComType();

    /**
     * Creates the MediaPlayer,
     */
    boolean createPlayer(TextureView textureView, StreamingParamsDTO streamingParams);

    boolean isLAN();

    boolean isLive();

    boolean isMediaPlayerPlaying();

    boolean isMediaPlayerCreated();

    void setOrientation(int angle);

    void setPlayerVolume(int percent);

    void setVideoFrameRate(int frameRate);

    void setVideoResolution(String resolution);
}
