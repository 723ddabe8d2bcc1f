/*
 * Plays camera video for a player fragment through one of two engines: Android's MediaPlayer for
 * most URLs, and the SFX100 RTSP player for URLs starting with "rtsp". playMediaPlayer picks the
 * engine, and playAndroid or playSFX100 builds and starts it. The manager listens to both engines,
 * to the camera web-service tasks and to the TextureView, passes the view's Surface to whichever
 * engine starts next, and forwards engine events to the fragment. The starting, stopping and
 * release flags track the SFX100 lifecycle: requests set them and that player's callbacks clear
 * them. A 200 ms timer polls the MediaPlayer, and a ReentrantLock keeps its ticks away from a
 * player that stop, pause or release is freeing.
 */
package com.tellelin.android.player.managers;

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
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.data.LiveStreamCameraTO;
import com.tellelin.android.data.StreamingParamsDTO;
import com.tellelin.android.data.enums.CameraURLType;
import com.tellelin.android.network.rest.asynctasks.CameraWSAsyncTasks;
import com.tellelin.android.network.rest.responses.listeners.GetCameraListener;
import com.tellelin.android.network.rest.responses.listeners.GetLiveStreamListener;
import com.tellelin.android.player.PlayerFragment;
import com.tellelin.android.player.helpers.SFX100Helper;
import com.tellelin.android.player.player.PlayerConfig;
import com.tellelin.android.util.DateHelper;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

public class PlayerManager implements MediaPlayerManager, GetCameraListener, GetLiveStreamListener,
        SFX100Player.SFX100PlayerListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener, TextureView.SurfaceTextureListener {

    private static final String TAG = "PlayerManager";
    private PlayerConfig config;
    /**
     * Shared counter that gives each manager a distinct playerId, which is used only in log lines.
     */
    private static int nextPlayerId = 0;
    /**
     * Only ever 0f or 1f (see setPlayerVolume). It is applied to each new MediaPlayer and to the
     * SFX100 player when its buffering ends.
     */
    private float volume = 0f;
    private int playerId;
    private Context ctx;
    private PlayerFragment playerFragment;
    private SFX100Player sfx100Player;
    private MediaPlayer mediaPlayer;
    /**
     * Set while an SFX100 stop is pending and cleared by playerStopped; releasePlayer polls it to
     * wait for the stop.
     */
    private boolean stopping;
    /**
     * Set once an SFX100 start is requested and cleared by the first tick, playing, paused,
     * stopped or error callback; playMediaPlayer is ignored meanwhile.
     */
    private boolean starting;
    /**
     * Marks a requested SFX100 stop, so that playerStopped reports onPlayerStopped instead of
     * end-of-stream, and playerTick ignores ticks.
     */
    private boolean release;
    /**
     * The live mode captured when the SFX100 player started; playerStopped reads it instead of the
     * current config.
     */
    private boolean playingLive;
    /**
     * The npt value from the previous SFX100 tick; playerTick uses it to detect one-step advances.
     */
    private long lastVTimestamp;
    /**
     * SFX100 playback position in milliseconds, built up by playerTick and returned by
     * getPlayerTime.
     */
    private long sfxPosition;
    /**
     * Pending MediaPlayer seek in milliseconds, applied by playAndroid's resume path when above
     * zero.
     */
    private int seekTime;
    private Timer playbackTimer;
    private Date timelineTime;
    private CameraWSAsyncTasks cameraWSAsyncTasks;
    private StreamingParamsDTO params;
    private boolean adjustVideo;
    /**
     * Set by playerMediaCodecError and consumed by playerStopped, which then asks the fragment to
     * rebuild playback.
     */
    private boolean mediaCodecRestart;
    private int mOrientation;
    /**
     * The last non-null URL passed to playMediaPlayer; it is replayed when that method gets null.
     */
    private String crtUrl;
    private Surface surface;
    private String resolution;
    /**
     * True from prepareAsync until buffering reaches 20%, and the playback timer skips its work
     * while it is set.
     */
    private boolean mediaPlayerStarting;
    private boolean needSurface;
    private final ReentrantLock mediaPlayerLock;
    private boolean useSFX100;

    public PlayerManager(Context ctx, PlayerFragment playerFragment) {
        this(ctx, new PlayerConfig(true), playerFragment);

    }

    /**
     * The config holds the LAN, live and fallback settings that isLAN and isLive read. The lock
     * guards mediaPlayer against the timer thread.
     */
    public PlayerManager(Context ctx, @NonNull PlayerConfig config, PlayerFragment playerFragment) {

        playerId = nextPlayerId++;

        this.playerFragment = playerFragment;
        this.ctx = ctx;

        this.config = config;
        cameraWSAsyncTasks = new CameraWSAsyncTasks(ctx);

        this.mediaPlayerLock = new ReentrantLock();

    }

    /**
     * Does nothing if a MediaPlayer already exists. A new one reports every event to this manager
     * and starts at the current volume.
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
     * A non-null URL discards any existing MediaPlayer and prepares a new one asynchronously;
     * playback starts later in onBufferingUpdate. A null URL resumes the existing player, either
     * by seeking to the pending seekTime (onSeekComplete then starts it) or by starting directly.
     */
    private void playAndroid(String url) {
        if (url != null && mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        createAndroidMediaPlayer();

        if (url != null) {
            Log.v(TAG, "mediaPlayer " + playerId + " starts playing stream URL : " + url);
            try {
                mediaPlayer.setSurface(surface);
                mediaPlayer.setDataSource(url);
                mediaPlayer.setLooping(false);
                // prepareAsync returns at once; onPrepared and the buffering updates carry the
                // start from here.
                mediaPlayer.prepareAsync();
                mediaPlayerStarting = true;
            } catch (Exception e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
                // An rtsp URL that the MediaPlayer rejects is handed to the SFX100 player instead.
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
     * A previous SFX100 player that has not reached STOPPED blocks the new start, so the call is a
     * no-op until playerStopped has run. A stopped one is simply dropped.
     */
    private void playSFX100(String url) {
        if (sfx100Player != null) {
            if (sfx100Player.getLive555State() != SFX100Player.Live555State.STOPPED) {
                Log.d(TAG, "SFX100 not stopped - " + sfx100Player.getLive555State());
                return;
            } else {
                Log.d(TAG, "release SFX100");
                sfx100Player = null;
            }
        }

        if (url != null) {
            sfx100Player = new SFX100Player(ctx, this);
            sfx100Player.setSurface(surface);
            sfx100Player.setVideoResolution(resolution);
            release = false;
            playingLive = isLive();
            SFX100Helper sfx100Helper = new SFX100Helper();
            sfx100Helper.parse(url);
            // Recorded playback starts at timelineTime, sent as a clock range; live playback keeps
            // the range parsed from the URL.
            if (!isLive() && timelineTime != null) {
                sfx100Helper.getRTSPTime().setRangeType("clock");
                sfx100Helper.getRTSPTime().setRangeFrom(DateHelper.dateToDateSFX100String(timelineTime));
            }
            if (sfx100Helper.getSfxFPS() > 0) {
                sfx100Player.setVideoFrameRate(sfx100Helper.getSfxFPS());
            }
            // On LAN the port comes from the streaming params stored by createPlayer, so
            // createPlayer must have run first. Otherwise port 443 is used and the two initRTSP
            // flags are true.
            if (isLAN()) {
                sfx100Helper.getRTSPUrl().setPort(params.getPort());
            } else {
                sfx100Helper.getRTSPUrl().setPort(443);
            }
            sfx100Player.initRTSP(sfx100Helper.getRTSPUrl(), sfx100Helper.getRTSPTime(), !isLAN(), !isLAN());
            Log.d(TAG, "playSFX100 - isLan =" + isLAN());
            Log.v(TAG, "Player " + playerId + " starts playing stream URL : " + url);
            sfx100Player.startRTSP();
            starting = true;
        }
    }

    /**
     * Replaces any running timer with one that fires at once and then every 200 ms on a background
     * thread. Each tick pushes the video size and position to the fragment while the MediaPlayer
     * is playing.
     */
    private void startPlayBackTimer() {
        stopPlaybackTimer();
        playbackTimer = new Timer();
        playbackTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                mediaPlayerLock.lock();
                try {
                    if (mediaPlayer == null || mediaPlayerStarting) {
                        return;
                    }
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.getDuration();
                        PlayerFragment fragment = playerFragment;
                        if (fragment != null) {
                            fragment.resizeTextureView();
                            fragment.setSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
                            fragment.playerPositionChanged();
                        }
                    }
                } catch (IllegalStateException ex) {
                    Log.d(TAG, "PlaybackTimer called on a dead Player.");
                    FirebaseCrashlytics.getInstance().recordException(ex);
                } finally {
                    mediaPlayerLock.unlock();
                }
            }
        }, 0, 200);
    }

    /**
     * Cancelling also purges queued tasks, and nulling the field lets startPlayBackTimer and later
     * calls see that no timer runs.
     */
    private void stopPlaybackTimer() {
        if (playbackTimer != null) {
            playbackTimer.cancel();
            playbackTimer.purge();
            playbackTimer = null;
        }
    }

    @Override
    public void contextPaused() {
        Log.d(TAG, "contextPaused");
        // A pending seek is discarded, so the next resume starts where the player stands.
        seekTime = 0;
        stopPlaybackTimer();
        // Under the lock, so that a tick of the timer does not use the player being released
        mediaPlayerLock.lock();
        try {
            // Only a MediaPlayer that is playing is released; a paused one is kept for a later
            // resume.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                Log.v(TAG, "PlayerFragment and vlcPlayer " + playerId + " paused");
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } finally {
            mediaPlayerLock.unlock();
        }
        // The SFX100 player is stopped here only for live video. Setting release first makes the
        // coming playerStopped treat the stop as requested.
        if (isLive()) {
            if (sfx100Player != null && sfx100Player.getLive555State() != SFX100Player.Live555State.STOPPED) {
                release = true;
                Log.d(TAG, "stopMediaPlayer - contextPaused");

                sfx100Player.stopRTSP();
            }
        }
    }

    @Override
    public void getLiveStreamCamera(long cameraID, CameraURLType cameraURLType, String contenType) {
        cameraWSAsyncTasks.getLiveStreamWithToken(cameraID, cameraURLType, contenType, this);
    }

    @Override
    public boolean isLAN() {
        // The fallback flag, set by playerError, overrides the configured LAN setting, so every
        // path that checks LAN goes over WAN from then on.
        if (config.isUseFallbackComType()) {
            return false; // always force not LAN!!
        } else {
            return config.isLAN();
        }
    }

    @Override
    public boolean isLive() {
        return config.isLive();
    }

    @Override
    public boolean isMediaPlayerCreated() {
        return (sfx100Player != null || mediaPlayer != null);
    }

    @Override
    public boolean isMediaPlayerPlaying() {
        // When both engines exist, the SFX100 player's state takes precedence.
        if (sfx100Player != null) {
            return sfx100Player.isRunning();
        } else if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        }
        return false;
    }

    @Override
    public void loadCamera(long cameraID) {
        cameraWSAsyncTasks.getCamera(cameraID, this);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.v(TAG, "onBufferingUpdate " + percent + "%");
        // The player is started at the first update of 20% or more while starting is pending. With
        // updates of 5, 12 and 23, it starts at 23, and later updates do nothing because the flag
        // is cleared.
        if (percent >= 20 && mediaPlayerStarting) {
            mediaPlayerStarting = false;
            mp.start();
        }
    }

    @Override
    public void onCameraRetrievedFailure(int errorType) {
        // Playback is stopped before the fragment is told, so no stale stream keeps running behind
        // the error.
        stopMediaPlayer();
        playerFragment.onCameraRetrievedFailure(errorType);
    }

    @Override
    public void onCameraRetrievedSuccessfully(CameraTO cameraTO) {
        playerFragment.loadPlayer(cameraTO);

    }

    @Override
    public void onLiveStreamRetrievedFailure() {
        playerFragment.handleLiveStreamWithToken(null);
    }

    @Override
    public void onLiveStreamRetrievedSuccessfully(LiveStreamCameraTO liveStreamCameraTO) {
        playerFragment.handleLiveStreamWithToken(liveStreamCameraTO);
        playerFragment.setViewPause();
    }

    /**
     * {@link MediaPlayer.OnCompletionListener} implementation
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.v(TAG, "onCompletion");
        stopPlaybackTimer();
        if (playerFragment != null) {
            playerFragment.playerEndReached();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.v(TAG, "onError");
        stopPlaybackTimer();
        return true;
    }

    /**
     * {@link MediaPlayer.OnPreparedListener} implementation
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Start, timer and pause run in that order so the timer is running while playback waits,
        // paused, for onBufferingUpdate to start it at 20%.
        Log.v(TAG, "onPrepared media duration " + mediaPlayer.getDuration());
        mp.start();
        startPlayBackTimer();
        mp.pause();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // This completes the resume path: playAndroid seeks first and playback starts only once
        // the seek has finished.
        Log.v(TAG, "onSeekComplete");
        mp.start();
    }

    /**
     * {@link MediaPlayer.OnVideoSizeChangedListener} implementation
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.v(TAG, "onVideoSizeChanged: " + width + "X" + height);
        if (playerFragment != null) {
            playerFragment.resizeTextureView();
            playerFragment.setSize(width, height);
        }
    }

    @Override
    public void pauseMediaPlayer(boolean wasAppSentInBackground) {
        if (wasAppSentInBackground) {
            stopMediaPlayer();
        } else {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                Log.d(TAG, "pauseMediaPlayer - mediaPlayer");
                stopPlaybackTimer();
                mediaPlayer.pause();
                if (playerFragment != null) {
                    playerFragment.setViewPlay();
                }
            } else {
                stopMediaPlayer();
            }
        }
    }

    @Override
    public void playerEndReached() {
        if (playerFragment != null) {
            playerFragment.playerEndReached();
        }
    }

    /**
     * Plays the given URL, or if null resumes a paused MediaPlayer or else plays the last one. rtsp
     * URLs are played by the SFX100 player, other URLs by Android's MediaPlayer. Ignored while the
     * player is starting or stopping.
     *
     * @param url the stream URL, or null to reuse the last one
     */
    @Override
    public void playMediaPlayer(@Nullable String url) {
        Log.d(TAG, "playMediaPlayer - " + starting + ", " + stopping + " - " + url);
        if (stopping) {
            return;
        }
        if (starting) {
            return;
        }
        if (url != null) {
            crtUrl = url;
        }
        // The player is chosen again on every call: only a URL starting with the lowercase "rtsp"
        // goes to SFX100; without a new URL a paused MediaPlayer takes playAndroid's resume path.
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
            playAndroid(null);
        } else {
            playAndroid(crtUrl);
        }
    }

    @Override
    public void playerBuffering(boolean value) {
        playerFragment.setLoadingIndicatorVisibility(value);
        if (!value && sfx100Player != null) {
            // The volume is applied again each time buffering ends, unless the SFX100 player has
            // been released or has failed since.
            sfx100Player.setVolume(volume);
        }
    }

    @Override
    public void playerError(int i) {
        Log.d(TAG, "playerError(i) = " + i);
        // The failed player is dropped without stopping it, so a later playSFX100 builds a new
        // one, and its start is over, so that play is not dropped.
        sfx100Player = null;
        starting = false;
        // In BEST mode a LAN failure switches to WAN and renews the stream. The fallback flag
        // makes isLAN false from then on, so a second error from the renewed stream takes the last
        // branch.
        if (isLAN() && playerFragment.getDefaultCommunicationType().equals(Csts.CommunicationType.BEST.toString())) {
            Log.d(TAG, "Cannot read local stream... use Fallback (WAN)");
            config.setUseFallbackComType(true);
            playerFragment.renewLiveStream();
        } else if (isLAN() && playerFragment.getDefaultCommunicationType().equals(Csts.CommunicationType.LAN.toString())) {
            Log.d(TAG, "Show LAN stream unavailable");
            playerFragment.playerPositionChanged();
            playerFragment.setLoadingIndicatorVisibility(false);
            playerFragment.setNoStreamAvailableScreen(true);
        } else {
            // Any other error, including every error after the fallback switch, is retried by the
            // fragment with other parameters for the same URL.
            playerFragment.playWithOtherParams(crtUrl);
        }
    }

    @Override
    public void playerMediaCodecError() {
        Log.d(TAG, "playerMediaCodecError");
        mediaCodecRestart = true;
    }

    @Override
    public void playerPaused() {
        if (playerFragment != null) {
            playerFragment.setViewPlay();
        }
        starting = false;
        stopping = false;
    }

    @Override
    public void playerPlaying() {
        starting = false;
        stopping = false;
    }

    @Override
    public void playerStopped() {
        Log.d(TAG, "player stopped");
        stopping = false;
        starting = false;
        sfxPosition = 0;
        // After a codec error the stop only leads to a fresh start by the fragment; no stopped or
        // end event is reported.
        if (mediaCodecRestart) {
            Log.d(TAG, "mediaCodecRestart");
            mediaCodecRestart = false;
            sfx100Player = null;
            stopping = false;
            starting = false;
            playerFragment.mediaCodecRestart();
        } else {
            if (playerFragment != null && sfx100Player != null) {
                // onPlayerStopped is sent only for recorded playback, and only while this manager
                // still holds the player; a stream that ended without a stop request reached its
                // end. The stopped stream's mode counts, not the one switched to since.
                if (!playingLive) {
                    if (release) {
                        playerFragment.onPlayerStopped();
                    } else {
                        playerFragment.playerEndReached();
                    }
                }
            }
            release = false;
            sfx100Player = null;
        }
    }

    /**
     * npt is compared between ticks, and a step of exactly 1 adds 1000 ms to sfxPosition. For npt
     * values 10, 11 and 12 the position grows by 2000, and a jump from 11 to 15 adds nothing.
     * Ticks are ignored once a stop has been requested.
     */
    @Override
    public void playerTick(long npt) {
        playerFragment.resizeTextureView();
        // The first tick shows that the start finished, so new play calls are accepted again.
        starting = false;
        if (!release) {
            if (sfx100Player != null) {
                playerFragment.setSize(sfx100Player.getVideoWidth(), sfx100Player.getVideoHeight());
                if (sfx100Player.getLive555State() == SFX100Player.Live555State.PLAYING) {
                    if (npt - lastVTimestamp == 1) {
                        sfxPosition = sfxPosition + 1000;
                    }
                    lastVTimestamp = npt;
                    playerFragment.playerPositionChanged();
                }
            }
        }
    }

    /**
     * Frees both engines under the lock. For the SFX100 player it requests a stop if none is
     * pending and then blocks the calling thread until playerStopped clears stopping.
     */
    @Override
    public void releasePlayer() {
        mediaPlayerLock.lock();
        try {
            Log.v(TAG, "Release mediaPlayer " + playerId);
            stopPlaybackTimer();
            if (mediaPlayer == null) {
                Log.d(TAG, "Release mediaPlayer : already null !");
            } else {
                mediaPlayer.release();
                mediaPlayer = null;
                Log.d(TAG, "Release mediaPlayer: player released!");
            }

            Log.v(TAG, "Release SFX100Player " + playerId);
            if (sfx100Player == null) {
                Log.d(TAG, "Release SFX100Player : already null !");
                return;
            }
            // The stop counts as requested, so recorded playback reports onPlayerStopped rather
            // than end-of-stream.
            release = true;
            // A stop is only requested for a player that is neither stopped nor stopping, so
            // stopRTSP is never sent twice.
            if (!stopping && (sfx100Player.getLive555State() != SFX100Player.Live555State.STOPPED && sfx100Player.getLive555State() != SFX100Player.Live555State.STOPPING)) {
                Log.d(TAG, "Release SFX100Player: player stopping!");
                stopping = true;
                sfx100Player.stopRTSP();
            }
            // wait up to 3 seconds for the SFX100 player to report it stopped
            int count = 0;
            while (stopping) {
                count++;
                try {
                    Thread.sleep(100);
                } catch (Exception e) {

                }
                if (count == 30) break;
            }
            // The player is dropped even if the wait timed out. A late playerStopped then finds no
            // player and tells the fragment nothing.
            sfx100Player = null;
            Log.d(TAG, "Release SFX100Player: player released!");
        } finally {
            mediaPlayerLock.unlock();
        }
    }

    @Override
    public void setAdjustVideo(boolean adjustVideo) {
        this.adjustVideo = adjustVideo;
    }

    @Override
    public void setIsLAN(boolean isLAN) {
        config.setIsLAN(isLAN);
    }

    @Override
    public void setIsLive(boolean isLive) {
        config.setIsLive(isLive);
    }

    @Override
    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    @Override
    public void setPlayerTime(long time) {
        Log.d(TAG, "Set player time : " + time);
        // The value is in milliseconds, and the int cast wraps times beyond the int range. If the
        // player is playing, the seek happens now; otherwise it waits for the next resume.
        seekTime = (int) time;
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(seekTime);
            seekTime = 0;
        }
    }

    @Override
    public void setPlayerVolume(int volumeLevel) {
        // Any nonzero level gives full volume: 3 gives 1f and 0 mutes. Both existing engines are
        // updated, and new ones pick the value up.
        volume = (volumeLevel == 0) ? 0f : 1f;
        Log.d(TAG, "setPlayerVolume = " + volumeLevel);
        if (sfx100Player != null) {
            sfx100Player.setVolume(volume);
        }
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public boolean createPlayer(TextureView textureView, StreamingParamsDTO params) {
        textureView.setSurfaceTextureListener(this);
        textureView.setKeepScreenOn(true);
        this.params = params;
        return true;
    }

    /**
     * {@link TextureView.SurfaceTextureListener} implementation
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Only engines created after this point get the Surface; players that already exist are
        // not updated.
        surface = new Surface(surfaceTexture);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The Surface made from it goes with it, and returning true lets the TextureView release
        // the SurfaceTexture.
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override
    public boolean useFallbackComType() {
        return config.isUseFallbackComType();
    }

    @Override
    public long getPlayerTime() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        } else {
            return sfxPosition;
        }
    }

    @Override
    public void setVideoFrameRate(int videoFrameRate) {
        if (sfx100Player != null) {
            sfx100Player.setVideoFrameRate(videoFrameRate);
        }
    }

    @Override
    public void setVideoResolution(String videoResolution) {
        // Stored so that SFX100 players built later get it too, not just the current one.
        this.resolution = videoResolution;
        if (sfx100Player != null) {
            sfx100Player.setVideoResolution(videoResolution);
        }
    }

    @Override
    public void setTimelineTime(Date timelineTime) {
        // Read by the next playSFX100 to set the start of recorded playback.
        this.timelineTime = timelineTime;
    }

    @Override
    public void stopMediaPlayer() {
        mediaPlayerLock.lock();
        try {
            if (mediaPlayer != null) {
                Log.d(TAG, "stopMediaPlayer - mediaPlayer");
                stopPlaybackTimer();
                try {
                    mediaPlayer.stop();
                } catch (IllegalStateException e) {
                    // A player in its error state cannot stop, but is released all the same
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
            // A stop already pending, or the absence of an SFX100 player, leaves nothing more to
            // do.
            if (stopping || sfx100Player == null) {
                return;
            }
            if ((sfx100Player.getLive555State() != SFX100Player.Live555State.STOPPED && sfx100Player.getLive555State() != SFX100Player.Live555State.STOPPING)) {
                stopping = true;
                starting = false;
                // Marks the stop as requested, so recorded playback reports onPlayerStopped
                // instead of end-of-stream.
                release = true;
                Log.d(TAG, "stopMediaPlayer - SFX100");
                playerFragment.setViewPlay();
                if (sfx100Player != null) {
                    sfx100Player.stopRTSP();
                }
            }
        } finally {
            mediaPlayerLock.unlock();
        }
    }

}
