/*
 * Plays one camera's video in a recycler list item, using the platform MediaPlayer for most URLs
 * and an SFX100Player for URLs that start with "rtsp". The adapter and list drive it through the
 * ItemMediaPlayerManager methods (play, pause, stop, release, contextPaused). Results come back
 * later through MediaPlayer callbacks and SFX100 listener callbacks, which update the shared
 * starting, stopping and release flags and the adapter's loading and error views. createPlayer
 * must run first: it registers for the TextureView's surface, and both engines draw to that
 * Surface. A ReentrantLock keeps the 200 ms playback timer thread away from a MediaPlayer that is
 * being stopped or released, and camera lookups go through the holder's CamerasAsyncTasks and come
 * back here to reach the adapter.
 */
package com.tellelin.android.home.peopleCounter;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvirel.sfx100.SFX100Player;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.data.LiveStreamCameraTO;
import com.tellelin.android.data.StreamingParamsDTO;
import com.tellelin.android.data.enums.CameraURLType;
import com.tellelin.android.network.rest.asynctasks.CamerasAsyncTasks;
import com.tellelin.android.network.rest.responses.listeners.GetItemCameraListener;
import com.tellelin.android.network.rest.responses.listeners.GetItemLiveStreamListener;
import com.tellelin.android.player.helpers.SFX100Helper;
import com.tellelin.android.player.managers.ItemMediaPlayerManager;
import com.tellelin.android.player.player.PlayerConfig;
import com.tellelin.android.util.DateHelper;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

public class ItemPlayerManager
        implements ItemMediaPlayerManager, GetItemCameraListener, GetItemLiveStreamListener,
        SFX100Player.SFX100PlayerListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnBufferingUpdateListener, TextureView.SurfaceTextureListener {

    private static final String TAG = "ItemPlayerManager";
    /**
     * Shared across instances; each constructor takes the next value, which is returned by
     * playerId() and used in log lines.
     */
    private static int nextPlayerId = 0;
    /**
     * Held by the timer task and by releasePlayer, contextPaused and stopMediaPlayer, so a timer
     * tick never touches a MediaPlayer in the middle of its release.
     */
    private final ReentrantLock mediaPlayerLock;
    private PlayerConfig config;
    private Timer playbackTimer;
    private CamerasAsyncTasks cameraWSAsyncTasks;
    /**
     * Pending seek in milliseconds. setPlayerTime keeps it when the MediaPlayer is not playing,
     * and a resume through playAndroid(null) then seeks instead of starting. contextPaused clears
     * it.
     */
    private int seekTime;
    /**
     * True from prepareAsync until buffering reaches 20%. While it is set, the timer task skips
     * the player.
     */
    private boolean mediaPlayerStarting;
    /**
     * Only ever 0 or 1. It is applied to each new MediaPlayer at creation and to an SFX100 player
     * when it reports it is not ready.
     */
    private float volume = 0;
    private boolean useSFX100;
    private SFX100Player sfx100Player;
    private MediaPlayer mediaPlayer;
    /**
     * Last non-null URL passed to playMediaPlayer; a null URL replays or resumes it.
     */
    private String crtUrl;
    private Context ctx;
    private Surface surface;
    /**
     * SFX100 playback position in milliseconds, built up by playerTick and reset to 0 by
     * playerStopped. getPlayerTime returns it only when no MediaPlayer exists.
     */
    private long sfxPosition;
    /**
     * Set by playerMediaCodecError and consumed by playerStopped.
     */
    private boolean mediaCodecRestart;
    /**
     * True once a stop or release of the SFX100 player has been requested, so playerTick ignores
     * late ticks. playSFX100 clears it, and so does playerStopped unless a codec restart is
     * pending.
     */
    private boolean release;
    private int playerId;
    // prevent start when stopping is in progress
    private boolean stopping;
    /**
     * Set after startRTSP and cleared by the first tick, playing, paused or error callback, or by
     * stopMediaPlayer; playMediaPlayer drops calls while it is set.
     */
    private boolean starting;
    /**
     * Kept so that an SFX100 player created later gets the same resolution.
     */
    private String resolution = null;
    private StreamingParamsDTO params;
    private boolean adjustVideo;
    private int mOrientation;
    private long lastVTimestamp;
    private Date timelineTime;
    private CameraRecyclerListAdapter adapter;
    CameraRecyclerListAdapter.ViewHolder holder;

    /**
     * holder must not be null, because its CamerasAsyncTasks is read here.
     */
    public ItemPlayerManager(Context ctx, @NonNull PlayerConfig config, CameraRecyclerListAdapter adapter, CameraRecyclerListAdapter.ViewHolder holder) {
        playerId = nextPlayerId++;
        this.adapter = adapter;
        this.ctx = ctx;
        this.config = config;
        cameraWSAsyncTasks = holder.cameraWSAsyncTasks;
        this.holder = holder;

        mediaPlayerLock = new ReentrantLock();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Players prepared or created after this point render to this Surface; one already running
        // keeps the surface it was given.
        this.surface = new Surface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The Surface made from it goes with it, and returning true lets the TextureView release
        // the SurfaceTexture.
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.v(TAG, "onVideoSizeChanged: " + width + "X" + height);
    }

    @Override
    public boolean useFallbackComType() {
        return config.isUseFallbackComType();
    }

    @Override
    public void setIsLive(boolean isLive) {
        config.setIsLive(isLive);
    }

    @Override
    public boolean isLive() {
        return config.isLive();
    }

    /**
     * Does nothing when a player already exists, which lets playAndroid(null) resume a paused
     * player instead of creating a new one.
     */
    private void createAndroidMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * A non-null URL releases any old player and prepares a new one asynchronously, and
     * onBufferingUpdate starts it later. A null URL resumes the existing player: it seeks if a
     * seek is pending (onSeekComplete then starts it), otherwise it starts directly.
     */
    private void playAndroid(String url) {
        if (url != null) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        createAndroidMediaPlayer();
        if (url != null) {
            Log.v(TAG, "mediaPlayer " + playerId + " starts playing stream URL : " + url);
            try {
                mediaPlayer.setSurface(this.surface);
                mediaPlayer.setDataSource(url);
                mediaPlayer.setLooping(false);
                // Completion arrives in onPrepared, and actual playback begins in
                // onBufferingUpdate.
                mediaPlayer.prepareAsync();
                mediaPlayerStarting = true;

            } catch (Exception e) {
                Log.v(TAG, "Exception " + e);
                // If setup throws, the error view is shown and the failed player is discarded. An
                // "rtsp" URL then retries on SFX100.
                adapter.getPlayerErrorVisibility(this.holder);
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
                if (url.startsWith("rtsp")) {
                    playSFX100(url);
                }
            }
        } else {
            Log.v(TAG, "mediaPlayer " + playerId + " plays again");
            if (seekTime > 0) {
                mediaPlayer.seekTo(seekTime);
            } else {
                mediaPlayer.start();
            }
            startPlayBackTimer();
        }
    }

    /**
     * Ignored while an existing SFX100 player is in any state other than STOPPED. A stopped one is
     * dropped and a fresh player is built, so each start uses a new instance with the current
     * surface, resolution and volume settings.
     */
    private void playSFX100(String url) {
        if (sfx100Player != null) {
            if (sfx100Player.getLive555State() != SFX100Player.Live555State.STOPPED) {
                Log.d(TAG, "SFX100 not stopped - " + sfx100Player.getLive555State());
                return;
            }
            Log.d(TAG, "release SFX100");
            sfx100Player = null;
        }
        if (url != null) {
            sfx100Player = new SFX100Player(ctx, this);
            sfx100Player.setSurface(surface);
            sfx100Player.setVideoResolution(resolution);
            release = false;
            SFX100Helper streamParams = new SFX100Helper();
            streamParams.parse(url);
            // Recorded playback starts at timelineTime, sent as a "clock" range; live playback
            // uses the parsed time as it is.
            if (!isLive() && timelineTime != null) {
                streamParams.getRTSPTime().setRangeType("clock");
                streamParams.getRTSPTime().setRangeFrom(DateHelper.dateToDateSFX100String(timelineTime));
            }
            if (streamParams.getSfxFPS() > 0) {
                sfx100Player.setVideoFrameRate(streamParams.getSfxFPS());
            }
            // On LAN the port comes from the params stored by createPlayer, so createPlayer must
            // have run. Otherwise, including after a fallback, port 443 is used.
            if (isLAN()) {
                streamParams.getRTSPUrl().setPort(params.getPort());
            } else {
                streamParams.getRTSPUrl().setPort(443);
            }
            sfx100Player.initRTSP(streamParams.getRTSPUrl(), streamParams.getRTSPTime(), !isLAN(), !isLAN());
            Log.d(TAG, "playSFX100 - isLan =" + isLAN());
            Log.v(TAG, "Player " + playerId + " starts playing stream URL : " + url);
            sfx100Player.startRTSP();
            starting = true;
        }
    }

    @Override
    public void setPlayerVolume(int volumeLevel) {
        // Any non-zero level maps to full volume, so a level of 30 gives 1.0 and a level of 0
        // gives 0.0.
        this.volume = volumeLevel == 0 ? 0.0F : 1.0F;
        Log.d(TAG, "setPlayerVolume = " + volumeLevel);
        if (sfx100Player != null) {
            sfx100Player.setVolume(volume);
        }
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public boolean isMediaPlayerCreated() {
        return sfx100Player != null || mediaPlayer != null;
    }

    @Override
    public boolean isMediaPlayerPlaying() {
        // When both players exist, the SFX100 player's state is reported.
        if (sfx100Player != null) {
            return sfx100Player.isRunning();
        }
        if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        }
        return false;
    }

    /**
     * Stops any previous timer first, so at most one runs. The task fires immediately and then
     * every 200 ms on the Timer's own thread, under the lock.
     */
    private void startPlayBackTimer() {
        stopPlaybackTimer();
        playbackTimer = new Timer();
        playbackTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mediaPlayerLock.lock();
                try {
                    MediaPlayer player = mediaPlayer;
                    if (player != null) {
                        if (!mediaPlayerStarting) {
                            if (player.isPlaying()) {
                                player.getDuration();
                            }
                        }
                    }

                } catch (IllegalStateException e) {
                    Log.d(TAG, "PlaybackTimer called on a dead Player.");
                    FirebaseCrashlytics.getInstance().recordException(e);
                } finally {
                    mediaPlayerLock.unlock();
                }
            }
        }, 0, 200);
    }

    private void stopPlaybackTimer() {
        if (playbackTimer != null) {
            playbackTimer.cancel();
            playbackTimer.purge();
            playbackTimer = null;
        }
    }

    @Override
    public void setPlayerTime(long time) {
        Log.d(TAG, "Set player time : " + time);
        // The cast keeps only the low 32 bits, so positions beyond Integer.MAX_VALUE milliseconds
        // (about 24.8 days) wrap.
        seekTime = (int) time;
        if (mediaPlayer != null) {
            // A playing player seeks now and the pending value is cleared. Otherwise the value
            // waits for the next resume.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.seekTo(seekTime);
                seekTime = 0;
            }
        }
    }

    @Override
    public long getPlayerTime() {
        // MediaPlayer position takes priority; otherwise the tick-based SFX100 position is
        // returned.
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return sfxPosition;
    }

    @Override
    public void playMediaPlayer(@Nullable String url) {
        // While a stop or start is pending, the call is dropped, not queued; the caller must call
        // again after the matching callback.
        if (stopping) {
            return;
        }
        if (starting) {
            return;
        }
        // A null URL resumes a paused MediaPlayer, or replays the last URL, and the engine is chosen
        // again from its "rtsp" prefix.
        if (url != null) {
            crtUrl = url;
        }
        useSFX100 = false;
        if (crtUrl != null) {
            if (crtUrl.startsWith("rtsp")) {
                useSFX100 = true;
            }
            Log.v(TAG, "useSFX100 = " + useSFX100);
        }
        if (useSFX100) {
            playSFX100(crtUrl);
        } else if (url == null && mediaPlayer != null) {
            // A paused MediaPlayer resumes, with any pending seek
            playAndroid(null);
        } else {
            playAndroid(crtUrl);
        }
    }

    @Override
    public void pauseMediaPlayer(boolean alwaysRestart) {
        if (alwaysRestart) {
            stopMediaPlayer();
        } else if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            Log.d(TAG, "pauseMediaPlayer - mediaPlayer");
            stopPlaybackTimer();
            mediaPlayer.pause();
        } else {
            stopMediaPlayer();
        }
    }

    @Override
    public void releasePlayer() {
        mediaPlayerLock.lock();
        try {
            Log.v(TAG, "Release mediaPlayer " + playerId);
            stopPlaybackTimer();
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
                Log.d(TAG, "Release mediaPlayer: player released!");
            } else {
                Log.d(TAG, "Release mediaPlayer : already null !");
            }
            Log.v(TAG, "Release SFX100Player " + playerId);
            if (sfx100Player != null) {
                release = true;
                if (!stopping && sfx100Player.getLive555State() != SFX100Player.Live555State.STOPPED && sfx100Player.getLive555State() != SFX100Player.Live555State.STOPPING) {
                    Log.d(TAG, "Release SFX100Player: player stopping!");
                    stopping = true;
                    sfx100Player.stopRTSP();
                }
                sfx100Player = null;
                Log.d(TAG, "Release SFX100Player: player released!");
            } else {
                Log.d(TAG, "Release SFX100Player : already null !");
            }
        } finally {
            mediaPlayerLock.unlock();
        }
    }

    @Override
    public void contextPaused() {
        Log.d(TAG, "contextPaused");
        seekTime = 0;
        stopPlaybackTimer();
        // Under the lock, so that a tick of the timer does not use the player being released
        mediaPlayerLock.lock();
        try {
            if ((mediaPlayer != null) && (mediaPlayer.isPlaying())) {
                Log.v(TAG, "PlayerFragment and vlcPlayer " + playerId + " paused");
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } finally {
            mediaPlayerLock.unlock();
        }
        if (isLive()) {
            if (sfx100Player != null && sfx100Player.getLive555State() != SFX100Player.Live555State.STOPPED) {
                release = true;
                Log.d(TAG, "stopMediaPlayer - contextPaused" );
                sfx100Player.stopRTSP();
            }
        }
    }

    @Override
    public void stopMediaPlayer() {
        mediaPlayerLock.lock();
        try {
            if (mediaPlayer != null) {
                Log.d(TAG, "stopMediaPlayer - mediaPlayer" );
                stopPlaybackTimer();
                try {
                    mediaPlayer.stop();
                } catch (IllegalStateException e) {
                    // A player in its error state cannot stop, but is released all the same
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (!stopping && sfx100Player != null && (sfx100Player.getLive555State() != SFX100Player.Live555State.STOPPED && sfx100Player.getLive555State() != SFX100Player.Live555State.STOPPING)) {
                 stopping = true;
                starting = false;
                release = true;
                Log.d(TAG, "stopMediaPlayer - SFX100" );
                if (sfx100Player != null)
                    sfx100Player.stopRTSP();
            }
        } finally {
            mediaPlayerLock.unlock();
        }
    }

    @Override
    public void playerError(int errorCode) {
        // Drops the failed player so the next playSFX100 creates a new one.
        sfx100Player = null;
        // The failed start is over, so a later play is not dropped
        starting = false;
        // A LAN failure switches the config to fallback, so isLAN() returns false from then on and
        // the next SFX100 start uses WAN port 443. On WAN the error view is shown.
        if (isLAN()) {
            Log.d(TAG, "Cannot read local stream... use Fallback (WAN)");
            config.setUseFallbackComType(true);
        } else {
            if (isLAN()) {
                Log.d(TAG, "Show LAN stream unavailable");
                adapter.setLoadingPlayerVisibility(false, holder);
            } else {
                Log.d(TAG, "Try another paramse");
                adapter.getPlayerErrorVisibility(this.holder);

            }
        }
    }

    @Override
    public void playerEndReached() {
    }

    @Override
    public void playerMediaCodecError() {
        Log.d(TAG, "playerMediaCodecError");
        // Only sets the flag; its effect shows in playerStopped.
        mediaCodecRestart = true;
    }

    @Override
    public void playerBuffering(boolean isReady) {

        if(!isReady && sfx100Player != null) {
            // Reapplies the stored volume to the SFX100 player whenever it reports it is not
            // ready, unless it has been released or has failed since.
            sfx100Player.setVolume(this.volume);
        }
    }

    @Override
    public void playerPlaying() {
        // Any report from the engine ends a pending start or stop, so playMediaPlayer accepts
        // calls again.
        starting = false;
        stopping = false;
    }

    @Override
    public void playerPaused() {
        starting = false;
        stopping = false;
    }

    @Override
    public void playerStopped() {
        Log.d(TAG, "player stopped");
        stopping = false;
        starting = false;
        sfxPosition = 0;
        if (mediaCodecRestart) {
            Log.d(TAG, "mediaCodecRestart");
            mediaCodecRestart = false;
            sfx100Player = null;
            stopping = false;
            starting = false;
        } else {
            release = false;
            sfx100Player = null;
        }
    }

    @Override
    public void playerTick(long timestamp) {
        starting = false;
        if (!release && sfx100Player != null) {
            if (sfx100Player.getLive555State() == SFX100Player.Live555State.PLAYING) {
                if (timestamp - lastVTimestamp == 1) {
                    sfxPosition += 1000;
                }
                lastVTimestamp = timestamp;
                adapter.setLoadingPlayerVisibility(true, holder);
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        startPlayBackTimer();
        mp.pause();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.v(TAG, "onCompletion");
        stopPlaybackTimer();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.v(TAG, "onBufferingUpdate " + percent + "%");
        // For example, 15% does nothing, and the first update at 20% or more starts the player
        // once, because the flag is cleared.
        if (percent >= 20) {
            if (mediaPlayerStarting) {
                mediaPlayerStarting = false;
                mp.start();
            }
        }
    }

    // android.media.MediaPlayer.OnSeekCompleteListener

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Seeks come from setPlayerTime or a resume through playAndroid(null), and both continue
        // playback here.
        Log.v(TAG, "onSeekComplete");
        mp.start();
    }

    // android.media.MediaPlayer.OnErrorListener
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.v(TAG, "onError");
        stopPlaybackTimer();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public boolean isLAN() {
        // The fallback flag set by playerError overrides the configured LAN value.
        if (useFallbackComType()) {
            return false;
        }
        return config.isLAN();
    }

    @Override
    public void setIsLAN(boolean value) {
        config.setIsLAN(value);
    }

    @Override
    public void setVideoResolution(String resolution) {
        this.resolution = resolution;
        if (sfx100Player != null) {
            sfx100Player.setVideoResolution(resolution);
        }
    }

    @Override
    public void setVideoFrameRate(int fps) {
        if (sfx100Player != null) {
            sfx100Player.setVideoFrameRate(fps);
        }
    }

    @Override
    public void getLiveStreamCamera(long cameraId, CameraURLType urlType, String token) {
        // The result returns through onLiveStreamRetrievedSuccessfully or
        // onLiveStreamRetrievedFailure and is passed to the adapter together with this manager.
        cameraWSAsyncTasks.getLiveStreamWithToken(cameraId, urlType, token, this);
    }

    @Override
    public void onLiveStreamRetrievedSuccessfully(LiveStreamCameraTO liveStreamCameraTO) {
        adapter.handleLiveStreamWithToken(liveStreamCameraTO, this);
    }

    @Override
    public void onLiveStreamRetrievedFailure() {
        adapter.handleLiveStreamFailure(this.holder, this);
    }

    @Override
    public void loadCamera(long cameraId) {
        // The result returns through onCameraRetrievedSuccessfully, which hands the camera to the
        // adapter to load, or onCameraRetrievedFailure, which stops playback.
        cameraWSAsyncTasks.getCamera(cameraId, this);
    }

    @Override
    public void onCameraRetrievedSuccessfully(CameraTO cameraTO) {
        adapter.loadPlayer(cameraTO, this);
    }

    @Override
    public void onCameraRetrievedFailure(int errorCode) {
        stopMediaPlayer();
    }

    @Override
    public boolean createPlayer(TextureView v, StreamingParamsDTO params) {
        v.setSurfaceTextureListener(this);
        v.setKeepScreenOn(true);
        this.params = params;
        return true;
    }

    @Override
    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    @Override
    public void setAdjustVideo(boolean adjustVideo) {
        this.adjustVideo = adjustVideo;
    }

    @Override
    public int playerId() {
        return playerId;
    }

    @Override
    public void setTimelineTime(Date dateTime) {
        this.timelineTime = dateTime;
    }
}
