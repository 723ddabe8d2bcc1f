/*
 * Plays either an RTSP stream, decoding its H.264 video and AAC audio with MediaCodec on two
 * worker threads, or a video file that Volley downloads and hands to a VideoPlayer. For RTSP, the
 * client calls back into this class. clientMediaFormatReady builds the video codec and starts the
 * decoder thread, clientFrame and clientAudioFrame fill the shared BufferQueue and
 * AudioBufferQueue, and the decoder Runnables drain those queues. The shared live555State field
 * decides when the video decoder feeds frames, and in either decoder the STOPPING state makes it
 * queue an end-of-stream buffer. Calls are expected in the order initRTSP, startRTSP, then
 * playRTSP or pauseRTSP as needed, then stopRTSP; each client start, stop, pause or play runs on
 * its own short-lived thread.
 */
package com.lanvirel.sfx100;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class SFX100Player implements ClientListener  {

    private static final String TAG = "SFX100Player";

    /**
     * Passed to MediaCodec.createDecoderByType when the stream's audio format arrives.
     */
    private static final String AUDIO_MIME_TYPE = "audio/mp4a-latm"; // "mime" for AAC NAL units

    /**
     * Static, so every instance shares the Context of the most recently constructed player; it
     * backs the Volley queue and the file written by initVideo.
     */
    private static Context ctx;

    // Listener Interface
    public interface SFX100PlayerListener {
        /**
         * Raised by clientStarted, and after a downloaded file has been handed to VideoPlayer.
         */
        public void playerPlaying ();
        /**
         * Receives every npt value passed to clientTick, after the frame-rate measurement has used
         * it.
         */
        public void playerTick (long npt);
        /**
         * Raised by clientStopped for RTSP, and by the video decoder's cleanup when the state is
         * not already STOPPED.
         */
        public void playerStopped ();
        public void playerPaused ();
        /**
         * Raised by clientStopped when the source is a downloaded file rather than RTSP.
         */
        public void playerEndReached ();
        /**
         * Carries the client's own code, or 500 for download failures and for the start timeout.
         */
        public void playerError (int code);
        /**
         * Raised when the video MediaCodec cannot be created, configured or started.
         */
        public void playerMediaCodecError ();
        /**
         * true when the RTSP session starts or the video queue under-runs; false once the queue
         * first holds more than bufferLength frames.
         */
        public void playerBuffering (boolean isBuffering);
    }

    // Decoder Status
    public enum Live555State {
        /**
         * Written from client callbacks, the timeout timer and the decoder thread without locking;
         * the video decoder reads it on every pass of its loop.
         */
        INITIALISED, STARTED, STOPPING, STOPPED, READY, BUFFERING, PLAYING, PAUSED, PAUSING, STARTING, FAILED
    }

    private static final String MIME_TYPE = "video/avc"; // "mime" for H.264 NAL units

    /**
     * Microseconds each dequeueInputBuffer or dequeueOutputBuffer call may wait, so neither
     * decoder loop blocks long on its codec.
     */
    private static final int TIMEOUT_USEC = 100;

    private ClientInterface rtspClient;
    private MediaCodec codec;
    private MediaCodec audioCodec;
    /**
     * Set once the video codec has started; it gates clientFrame and the decoder loop, and the
     * decoder thread clears it when it finishes.
     */
    private boolean isCodecReady;
    private boolean isAudioCodecReady;

    private VideoPlayer videoPlayer;
    private int failCode;

    private Surface surface;

    private SFX100PlayerListener listener;

    /**
     * presentationTime holds a frame interval in microseconds when set from the frame rate,
     * sleepTime the rendering decoder's pause per pass in milliseconds, and lastNPT the previous
     * clientTick value.
     */
    private long lastTimestamp, presentationTime, lastNPT, sleepTime;
    /**
     * bufferCount tracks frames in bufferQueue: playback starts once it exceeds bufferLength and
     * re-buffers when it drops below bufferMin. fCount counts ticks for measuring fps, and
     * decodeError counts consecutive passes with no decoded output.
     */
    private int videoWidth, videoHeight, keepAliveCount, key, fCount, viewWidth,
        viewHeight, fps, bufferCount, bufferLength, bufferMin, audioBufferCount,
        decodeError;

    private Thread rtspThread, decoderThread, audioDecoderThread;
    /**
     * Created by startRTSP and cancelled by stopRTSP.
     */
    private Timer timeoutTimer;

    /**
     * starting is true from startRTSP until a started, playing, stopped or RTSP format callback
     * arrives. stopping lets stopRTSP and the start timeout act once per session, until initRTSP
     * resets it.
     */
    private boolean usingInitBuffer, stopping, starting, isRTSP, endOfStream, waitForKeyFrame,
            isJpeg, endOfAudioStream, audioPlaying;
    private int initBuffer;

    private RequestQueue queue;

    private BufferQueue bufferQueue;
    private AudioBufferQueue audioBufferQueue;
    private AudioTrack audioTrack;

    private float scaleX, scaleY, scaledX, scaledY;
    private TextureView surfaceView;
    private Rect dstRect, srcRect;

    private MediaCodec.BufferInfo bufferInfo;
    private MediaCodec.BufferInfo audioBufferInfo;
    private MediaFormat mediaFormat;
    private MediaFormat audioMediaFormat;

    private Live555State live555State;

    /**
     * running is what isRunning returns: set when a stream or file starts, cleared on failure,
     * stop or download error.
     */
    private boolean forced, running;


    // Constructor
    public SFX100Player(Context context, SFX100PlayerListener listener) {
        // Replaces the Context held by the static field for all instances.
        ctx = context;
        this.listener = listener;
        queue = getQueue();
        bufferQueue = new BufferQueue();
        audioBufferQueue = new AudioBufferQueue();
        endOfStream = false;
        waitForKeyFrame = false;
        isJpeg = false;
        decodeError = 0;
        keepAliveCount = 0;
        live555State = Live555State.INITIALISED;
    }



    /**
     * Creates the Volley queue lazily from ctx and reuses it afterwards, so every download and
     * stopVideo use the same queue.
     */
    private RequestQueue getQueue() {
        if (queue == null) {
            queue = Volley.newRequestQueue(ctx);
        }
        return queue;
    }


    // Scale the texture view to a centred 16:9 picture
    public void adjustAspectRatio(int w, int h, int orientation) {

        // Does nothing until setSurface has supplied a surface; surfaceView must have been set by
        // then, as its transform is used without a null check.
        if (surface != null) {

            Log.d(TAG, "View Width = " + w);
            Log.d(TAG, "View Height = " + h);
            Log.d(TAG, "Orientation = " + orientation);

            float aspectRatio;

            // Height over width for 16:9, so a width times this value gives the matching height.
            aspectRatio = (float)9 / (float)16;

            Log.d(TAG, "Aspect ratio = " + aspectRatio);

            viewHeight = h;
            viewWidth = w;

            // Example: a 1920x1200 view gives mHeight 1080, which fits, so the picture is
            // 1920x1080 with a 60 pixel band above and below.
            int mHeight = (int) (viewWidth * aspectRatio);
            int mWidth;

            if (h > mHeight) {
                mWidth = w;
            } else {
                // Example: a 1000x500 view would need height 562, which exceeds 500, so the width
                // becomes 500 / 0.5625 = 888 and the height 500.
                mWidth = (int) (h / aspectRatio);
                mHeight = h;
            }

            Log.d(TAG, "New Width = " + mWidth);
            Log.d(TAG, "New Height = " + mHeight);

            // Offsets that centre the scaled picture in the view
            scaledX = (w - mWidth) / 2;
            // The subtraction and halving are integer operations done before the float assignment,
            // so an odd difference loses its half pixel.
            scaledY = (h - mHeight) / 2;

            Log.d(TAG, "DX = " + scaledX);
            Log.d(TAG, "DY = " + scaledY);

            // setScale replaces the matrix read from the view, so any earlier scale or translation
            // on the view is discarded.
            Matrix matrix = new Matrix();
            surfaceView.getTransform(matrix);
            // A TextureView stretches its content over the whole view, so scaling by mWidth/w and
            // mHeight/h shrinks it to the 16:9 box; for the 1920x1200 example scaleX is 1.0 and
            // scaleY 0.9.
            scaleX = mWidth / (float)w;
            scaleY = mHeight / (float)h;
            matrix.setScale(scaleX, scaleY);
            // postTranslate applies after the scale, so the offsets are measured in view pixels.
            matrix.postTranslate(scaledX, scaledY);
            surfaceView.setTransform(matrix);
            surfaceView.invalidate();

            Log.d(TAG, "scale x = " + scaleX);
            Log.d(TAG, "scale y = " + scaleY);

        }

    }


    // Audio Frame from stream
    public void clientAudioFrame(AudioFrameBuffer audioSampleBuffer) {

        // Frames arriving while the player is STOPPING are neither queued nor counted.
        if (live555State != Live555State.STOPPING) {

            audioBufferQueue.add(audioSampleBuffer);

            // The audio decoder decrements this count as it takes frames, so the two together
            // track queue depth.
            audioBufferCount++;

            // Start audio playback once enough frames are queued
            if (audioBufferCount > 15) {
                if (!audioPlaying) {
                    Log.d("SFX100", "Audio Playing");
                }
                // Above 15 queued frames audioPlaying lets the audio decoder start feeding its
                // codec; the decoder clears it below 5, so the band between keeps playback from
                // toggling on every frame.
                audioPlaying = true;
            }

        }
    }




    /**
     * Builds and starts the AAC decoder on the first call only, then starts the audio thread;
     * later calls are ignored while isAudioCodecReady is true. No surface is given because the
     * decoded PCM is read back and written to an AudioTrack.
     */
    public void clientAudioMediaFormatReady(MediaFormat mediaFormat, int rtspSessionID) {

        if (!isAudioCodecReady) {
            audioMediaFormat = mediaFormat;
            try {
                audioCodec = MediaCodec.createDecoderByType(AUDIO_MIME_TYPE);
                audioCodec.configure(audioMediaFormat, null, null, 0);
                audioCodec.start();

                Log.d(TAG, "Audio Codec format : " + mediaFormat);

                presentationTime = 125;

                // Set before the thread starts, because audioDecoder polls this flag before it
                // touches audioCodec.
                isAudioCodecReady = true;

                audioDecoderThread = new Thread(audioDecoder);
                audioDecoderThread.start();

            } catch (Exception e) {
                // On failure no audio thread starts, so the stream plays without sound, and the
                // cleared flag lets a later format callback try again.
                isAudioCodecReady = false;
                e.printStackTrace();
            }
        }
    }




    /**
     * Ignored; playerBuffering is raised from clientStarted, clientFrame and the video decoder's
     * under-run check instead.
     */
    @Override
    public void clientBuffering(boolean isBuffering, int rtspSessionID) {
    }

    /**
     * Reports the client's code and drops the client so a later initRTSP can create a new one;
     * live555State and the decoder threads are left as they are.
     */
    public void clientFailed(int errorCode, int rtspSessionID) {
        Log.e(TAG, "clientFailed - " + rtspSessionID + ": code = " + errorCode);

        running = false;

        if (listener != null) {
            listener.playerError(errorCode);
        }

        rtspClient = null;
    }


    // Frame Received from stream
    public void clientFrame(VideoFrameBuffer sampleBuffer, boolean isIDR) {

        // Frames arriving before the video codec has started, or while stopping, are dropped.
        if (isCodecReady) {

            if (live555State != Live555State.STOPPING) {
                bufferQueue.add(sampleBuffer);
                bufferCount++;
                // More than bufferLength queued frames switch the state to PLAYING, which makes
                // the decoder render; at 25 fps bufferLength is 100, about four seconds of video.
                if (bufferCount > bufferLength) {
                    // The state check makes the switch and playerBuffering(false) happen once per
                    // fill, not on every frame.
                    if (live555State != Live555State.PLAYING) {
                        live555State = Live555State.PLAYING;
                        Log.d(TAG, "Playing Stream.");
                        if (listener != null) {
                            listener.playerBuffering(false);
                        }
                    }
                }
            }

        }
    }



    // Media Format Ready - Still may changed
    public void clientMediaFormatReady(MediaFormat mediaFormat, StreamInfo info, int rtspSessionID) {

        // Only RTSP sessions build a codec here; in file playback only the size fields are
        // updated.
        if (isRTSP) {

            starting = false;

            // The codec and decoder thread are created once per stream; later format callbacks are
            // ignored until the decoder thread clears isCodecReady.
            if (!isCodecReady) {

                    // These locals shadow the videoWidth and videoHeight fields, so the fields
                    // keep the size set through setVideoResolution.
                    int videoWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                    int videoHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);

                    Log.d(TAG, "clientMediaFormatReady - Width = " + videoWidth);
                    Log.d(TAG, "clientMediaFormatReady - Height = " + videoHeight);

                    // A rate from setVideoFrameRate fills in a stream that reports none; otherwise
                    // the stream's rate wins. If neither is known fps stays 0 and the fallbacks
                    // below apply.
                    if (fps > 0) {
                        if (info.getFps() == 0) {
                            info.setFps(fps);
                        } else {
                            // Use RTSP value
                            fps = info.getFps();
                        }
                    } else {
                        // Use RTSP value
                        fps = info.getFps();
                    }

                    this.mediaFormat = mediaFormat;

                    // Example at 25 fps: presentationTime 40000 microseconds, bufferLength 100
                    // frames, sleepTime 40 - 15 = 25 ms. With no rate: 125000 microseconds, 32
                    // frames and 120 ms.
                    presentationTime = (info.getFps() > 0) ? (long) (1d / info.getFps() * 1000000d) : (long) (1d / 8 * 1000000d);
                    bufferLength = (info.getFps() > 0) ? (int) info.getFps() * 4 : 32;
                    bufferMin = 2; // Lower end of the buffer
                    sleepTime = (info.getFps() > 0) ? (1000 / (long) info.getFps()) - 15 : 120;

                    Log.d(TAG, "fps = " + fps);
                    Log.d(TAG, "presentationTime = " + presentationTime);
                    Log.d(TAG, "bufferLength = " + bufferLength);
                    Log.d(TAG, "bufferMin = " + bufferMin);
                    Log.d(TAG, "sleepTime = " + sleepTime);

                try {

                    // Create Codec
                    codec = MediaCodec.createDecoderByType(MIME_TYPE);
                    // Passing surface makes the decoder render straight to it, so setSurface must
                    // come before the format arrives; decoded frames are released with a render
                    // flag, not read back.
                    codec.configure(this.mediaFormat, surface, null, 0);
                    codec.start();

                    // Both values are set before the thread starts; the decoder's first loop waits
                    // for codec and checks live555State.
                    isCodecReady = true;

                    // READY is not a state in which the decoder feeds frames, so it idles until
                    // clientFrame or clientPlaying sets PLAYING.
                    live555State = Live555State.READY;

                    decoderThread = new Thread(decoder);
                    decoderThread.start();

                } catch (Exception e) {
                    e.printStackTrace();
                    isCodecReady = false;
                    if (listener != null) {
                        listener.playerMediaCodecError();
                    }
                    // If stopRTSP has not yet run for this session, it replaces FAILED with
                    // STOPPING and asks the client to stop.
                    live555State = Live555State.FAILED;
                    stopRTSP();
                }
            }

        } else {
            // File playback keeps the reported size so getVideoWidth and getVideoHeight return it.
            videoWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
            videoHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        }
    }

    @Override
    public void clientPaused(int rtspSessionID) {
        Log.d(TAG, "clientPaused - " + rtspSessionID);
        // The video decoder keeps draining queued frames in PAUSED but releases them unrendered,
        // since doRender is true only in PLAYING.
        live555State = Live555State.PAUSED;
        if (listener != null) {
            listener.playerPaused();
        }
    }

    @Override
    public void clientPlaying(int rtspSessionID) {
        Log.d(TAG, "clientPlaying - " + rtspSessionID);
        starting = false;
        // With a frame rate known in advance the decoder renders at once; otherwise it waits in
        // BUFFERING until clientFrame has queued more than bufferLength frames.
        live555State = (fps > 0) ? Live555State.PLAYING : Live555State.BUFFERING;
    }

    @Override
    public void clientStarted(int rtspSessionID) {
        Log.d(TAG, "clientStarted - " + rtspSessionID);


        starting = false;
        // fCount is reset to -1 below, so the first counted tick brings it to 0 before any rate is
        // measured.
        running = true;

        // Monitor the FPS of the streamed video
        fCount = -1;

        live555State = Live555State.STARTED;
        if (listener != null) {
            listener.playerBuffering(true);
            // Playback is announced as started and buffering together; clientFrame clears
            // buffering once the queue fills.
            listener.playerPlaying();
        }

    }

    @Override
    public void clientStopped(int rtspSessionID) {
        Log.d(TAG, "clientStopped - " + rtspSessionID + ". IsRTSP = " + isRTSP);

        starting = false;

        // An RTSP stop ends both decoder loops through endOfStream and endOfAudioStream, and
        // STOPPED keeps the video decoder's cleanup from reporting playerStopped a second time. A
        // file stop is reported as end of media.
        if (isRTSP) {
            live555State = Live555State.STOPPED;
            endOfStream = true;
            endOfAudioStream = true;
            if (listener != null) {
                listener.playerStopped();
            }
        } else {
            endOfStream = true;
            if (listener != null) {
                listener.playerEndReached();
            }
        }

        running = false;
    }


    // Recalculate the playback timing from the measured FPS
    private void calculateFrameRate() {

            // Same formulas as in clientMediaFormatReady but with a 5 ms margin: a measured 30 fps
            // gives 33333 microseconds, bufferLength 120 and sleepTime 33 - 5 = 28 ms.
            presentationTime = (long) (1d / fps * 1000000d);
            bufferLength = fps * 4;
            bufferMin = 2; // Lower end of the buffer
            sleepTime = (1000 / (long) fps) - 5;

        Log.d(TAG, "fps = " + fps);
        Log.d(TAG, "presentationTime = " + presentationTime);
        Log.d(TAG, "bufferLength = " + bufferLength);
        Log.d(TAG, "bufferMin = " + bufferMin);
        Log.d(TAG, "sleepTime = " + sleepTime);

    }


    /**
     * While lastNPT is 0 a call only records npt. Afterwards fCount counts calls, and when npt
     * advances by exactly 1 the count becomes fps: after a reset, 24 calls at npt 7 then one at
     * npt 8 make fps 25.
     */
    @Override
    public void clientTick(long npt) {

        // Count ticks per second of play time to measure the FPS
        if (lastNPT > 0) {
            fCount++;
            if (npt - lastNPT == 1) {
                fps = fCount;
                calculateFrameRate();
                fCount = 0;

            }
        }

        lastNPT = npt;

        if (listener != null) {
            listener.playerTick(npt);
        }

    }


    public void clientLog(String logMessage) {
        System.out.println("clientLog - " + logMessage);
    }

    @Override
    public void clientRedirect(RTSPRedirect redirect, int rtspSessionID) {
        // Redirects are only logged; the client is not re-pointed.
        System.out.println("clientRedirect - " + rtspSessionID);
    }




    // Setup and Start RTSP Player
    public void initRTSP(RTSPUrl url, RTSPTime time, boolean tunnelled, boolean isAllIFrames) {

        // Only one client exists at a time; this call is ignored until clientFailed or the
        // decoder's cleanup clears rtspClient. The client is only prepared here, and startRTSP
        // starts it.
        if (rtspClient != null) {
            return;
        }

        if (tunnelled) {
            rtspClient = new TunneledClientSSL();
        } else {
            rtspClient = new Client();
        }

        rtspClient.setDelegate(this);
        rtspClient.setTime(time);
        rtspClient.setURL(url);
        // The size from setVideoResolution is handed over here, so it must be set before this call
        // to reach the client.
        rtspClient.setWidth(videoWidth);
        rtspClient.setHeight(videoHeight);

        // isRTSP routes later callbacks to their RTSP paths; stopping is reset so stopRTSP and the
        // start timeout can act for the new session.
        isRTSP = true;
        initBuffer = 6;
        usingInitBuffer = true;

        stopping = false;
    }


    // Play Video
    public void initVideo(String url) {
        Log.d(TAG, "initVideo - " + url);

        queue = getQueue();

        // With isRTSP false, clientMediaFormatReady and clientStopped take their file-playback
        // paths.
        isRTSP = false;

        // Volley fetches the whole file into memory as a byte array, which is then written to
        // app-private storage before playback starts.
        InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, url,

                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {

                        try {
                            if (response != null) {
                                // MODE_PRIVATE overwrites, so each download replaces the previous
                                // video.mp4.
                                FileOutputStream output = ctx.openFileOutput("video.mp4", Context.MODE_PRIVATE);
                                output.write(response);
                                output.close();

                                System.out.println("download success");

                                // This player becomes VideoPlayer's delegate, so its callbacks
                                // land in the same methods the RTSP client uses.
                                videoPlayer = new VideoPlayer(ctx, surface, "video.mp4");
                                videoPlayer.setDelegate(SFX100Player.this);

                                // startVideo dereferences videoPlayer, so it must follow the
                                // construction above.
                                startVideo();

                                running = true;
                                if (listener != null) {
                                    listener.playerPlaying();
                                }

                            } else {
                                // A null body, or any exception while saving or starting, is
                                // reported as error 500.
                                System.out.println("UNABLE TO DOWNLOAD FILE");
                                running = false;
                                if (listener != null) {
                                    listener.playerError(500);
                                }
                            }
                        } catch (Exception e) {
                            System.out.println("UNABLE TO DOWNLOAD FILE");
                            Log.d("KEY_ERROR", String.valueOf(e.getLocalizedMessage()));
                            running = false;
                            if (listener != null) {
                                listener.playerError(500);
                            }
                        }
                    }
                } ,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP failures are likewise reported as 500.
                        System.out.println("UNABLE TO DOWNLOAD FILE");
                        Log.d("KEY_ERROR", String.valueOf(error.getLocalizedMessage()));
                        running = false;
                        if (listener != null) {
                            listener.playerError(500);
                        }
                    }
                }, null);

        // The request runs asynchronously: initVideo returns at once, and the listeners run later
        // on Volley's delivery thread.
        queue.add(request);
    }



    public void pauseRTSP() {
        // The pause runs on a new thread so the caller does not wait for the client; with no
        // client nothing happens.
        if (rtspClient != null) {
            Thread thread = new Thread(pauseReader);
            thread.start();
        }
    }



    public void playRTSP() {

        // The resume also runs on its own thread and is skipped when no client exists.
        if (rtspClient != null) {
            Thread thread = new Thread(playReader);
            thread.start();
        }

    }



    // Set resolution for the stream
    public void setVideoResolution (String resolution) {
        // Null is ignored; the values reach a client only when initRTSP next runs.
        if (resolution != null) {
            try {
                // For example, "1280x720" gives 1280 and 720. If the height part fails to parse,
                // or is missing, the new width is kept with the old height.
                String[] resArray = resolution.split("x");
                videoWidth = Integer.parseInt(resArray[0]);
                videoHeight = Integer.parseInt(resArray[1]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                // Invalid input

            }
        }
    }

    public void setVolume(float level) {
        // The same level goes to both channels. The audio thread creates the track muted, so sound
        // starts only after this is called once the track exists; before that, or after cleanup,
        // the call has no effect.
        if (audioTrack != null) {
            audioTrack.setStereoVolume(level, level);
        }
    }


    // Set FPS if known
    public void setVideoFrameRate(int rate) {
        // A value above zero makes clientPlaying go straight to PLAYING and fills in a stream that
        // reports no rate; 0 leaves the rate to the stream.
        fps = rate;
    }






    public void startRTSP() {

        starting = true;
        live555State = Live555State.STARTING;

        // The reader thread needs the client made by initRTSP; without one it only logs an error.
        rtspThread = new Thread(reader);
        rtspThread.start();

        // Start a 10 second timer for the RTSP stream
        timeoutTimer = new Timer();
        // If starting is still set after 10000 ms and no stop is under way, the session is marked
        // FAILED, reported as error 500 and told to stop. Setting stopping here makes a later
        // stopRTSP only cancel the timer.
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (starting && !stopping) {
                    stopping = true;
                    live555State = Live555State.FAILED;
                    if (listener != null) {
                        listener.playerError(500);
                    }
                    if (rtspClient != null) {
                        Thread thread = new Thread(stopReader);
                        thread.start();
                    }
                }
            }
        }, 10000);
    }


    public void startVideo() {

        // Requires videoPlayer, which initVideo creates only after a successful download.
        System.out.println("startVideo - " + videoPlayer.getVideoFile().getAbsolutePath());

        videoPlayer.init();

    }


    public void stopRTSP() {

        // The timer is cancelled first so the start timeout cannot fire after a deliberate stop.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }


        if (!stopping) {
            stopping = true;

            // STOPPING makes each decoder queue an end-of-stream input buffer and makes
            // clientFrame and clientAudioFrame drop frames; the client's own stop runs on a new
            // thread.
            live555State = Live555State.STOPPING;

            if (rtspClient != null) {
                Thread thread = new Thread(stopReader);
                thread.start();

            }
        }

    }


    public void stopVideo() {
        // Stops the shared Volley queue's dispatchers, then the file player if a download has
        // created one.
        getQueue().stop();
        if (videoPlayer != null) {
            videoPlayer.stop();
        }
    }


    /**
     * Video decode loop on decoderThread. It waits until the codec exists, then each pass moves at
     * most one queued frame into the codec and releases at most one decoded buffer to the surface,
     * sleeping between passes. It ends when endOfStream is set, an end-of-stream flag comes out,
     * or the sleep is interrupted, then releases the codec and client.
     */
    Runnable decoder= new Runnable() {

        @Override
        public void run() {

            Log.d(TAG, "Run started");

            bufferCount = 0;
            endOfStream = false;
            int index = 0;
            boolean readyToPlay = false;
            boolean doRender = false;

            // Wait for codec to be initialised
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            // Polls every 200 ms until codec is non-null; FAILED, STOPPING or STOPPED end the wait
            // early.
            while (!readyToPlay) {
                if (live555State == Live555State.FAILED ||
                        live555State == Live555State.STOPPING ||
                        live555State == Live555State.STOPPED) {
                    break;
                }
                if ((codec != null) && (!readyToPlay)) {
                    readyToPlay = true;
                }
                try {
                    // sleep is Thread's static method, so the call always sleeps the current
                    // thread, which is this decoder thread.
                    decoderThread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }

            ByteBuffer sampleBuffer;
            ByteBuffer[] inputBuffers = null;

            ByteBuffer[] outputBuffers = null;

            boolean isInit = false;

            while (!endOfStream) {

                // The buffer arrays are fetched once; only the output array is refreshed on
                // INFO_OUTPUT_BUFFERS_CHANGED.
                if ((codec != null) && (!isInit)) {
                    inputBuffers = codec.getInputBuffers();
                    outputBuffers = codec.getOutputBuffers();
                    isInit = true;
                }

                // Frames are fed in PAUSED too, so the queue drains without rendering; in STARTED,
                // READY or BUFFERING the loop only sleeps 250 ms while clientFrame refills the
                // queue.
                if ((live555State == Live555State.PLAYING) || (live555State == Live555State.STOPPING) || (live555State == Live555State.PAUSING) || (live555State == Live555State.PAUSED)) {

                    doRender = (live555State == Live555State.PLAYING);

                    if (codec != null) {
                        if ((isCodecReady) && (isInit)) {
                            try {
                                index = codec.dequeueInputBuffer(TIMEOUT_USEC);
                                if (index >= 0) {

                                    // fill inputBuffers[inputBufferIndex] with valid data
                                    if (live555State == Live555State.STOPPING) {
                                        // In STOPPING an empty input flagged end-of-stream is
                                        // queued instead of a frame; when the codec emits that
                                        // flag, the check after the sleep ends the loop.
                                        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    } else {
                                        VideoFrameBuffer frame = bufferQueue.retrieve();
                                        if (frame != null) {
                                            bufferCount--;

                                            // Check for under-run resulting in buffering
                                            if ((bufferCount < bufferMin) && (live555State == Live555State.PLAYING)) {
                                                // Under-run: with fewer than bufferMin (2) frames
                                                // left, playback drops to BUFFERING and the target
                                                // grows by four seconds of frames, so at 25 fps
                                                // clientFrame must queue over 200 frames before
                                                // PLAYING returns.
                                                live555State = Live555State.BUFFERING;
                                                bufferLength += (4 * fps);
                                                Log.d(TAG, "Buffering - New buffer length = " + bufferLength / 4 + " seconds");
                                                if (listener != null) {
                                                    listener.playerBuffering(true);
                                                }
                                            }


                                            if (inputBuffers != null) {
                                                sampleBuffer = inputBuffers[index];
                                                if (sampleBuffer != null) {
                                                    sampleBuffer.clear();
                                                    // The whole frame buffer is copied and its capacity
                                                    // is the queued size, so a VideoFrameBuffer's
                                                    // capacity must equal its data length; the
                                                    // presentation time is always 0.
                                                    sampleBuffer.put(frame.getSampleBuffer());
                                                    sampleBuffer.flip();
                                                    codec.queueInputBuffer(index, 0, frame.getSampleBuffer().capacity(), 0, 0);
                                                    // clear only resets the frame buffer's position and
                                                    // limit; its bytes are not erased.
                                                    frame.getSampleBuffer().clear();
                                                }
                                            }
                                        }
                                    }
                                }

                                index = codec.dequeueOutputBuffer(info, TIMEOUT_USEC);

                                switch (index) {
                                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                        Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                                        outputBuffers = codec.getOutputBuffers();
                                        break;
                                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                        Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED format : " + codec.getOutputFormat());
                                        // A format change drops the state to BUFFERING, so
                                        // rendering stops until clientFrame again has more than
                                        // bufferLength frames queued.
                                        live555State = Live555State.BUFFERING;
                                        break;
                                    case MediaCodec.INFO_TRY_AGAIN_LATER:

                                        // No decoded output available yet
                                        decodeError++;

                                        // For example, bufferLength 100 gives a limit of 200 in
                                        // the log, and a bufferLength of 2 or less gives 60.
                                        int maxErrors = (bufferLength > 2) ? bufferLength * 2 : 60;

                                        Log.d(TAG, "TDecode failed: Count = " + decodeError + " of " + maxErrors);

                                        break;
                                    default:
                                        decodeError = 0;
                                        // A real output index resets the error count; releasing
                                        // with doRender true draws the frame on the surface, false
                                        // drops it.
                                        codec.releaseOutputBuffer(index, doRender);
                                        break;
                                }
                            } catch (IllegalStateException e) {
                            }
                            // An IllegalStateException from the codec calls above is swallowed,
                            // and the pass still sleeps and continues.
                            try {
                                if (doRender) {
                                    // Rendering passes wait sleepTime, close to one frame
                                    // interval; non-rendering passes wait a fixed 50 ms.
                                    decoderThread.sleep(sleepTime);
                                } else {
                                    decoderThread.sleep(50);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                            // info holds the flags of the last real output buffer, so the loop
                            // ends once the end-of-stream buffer queued in STOPPING comes out.
                            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                break;
                            }
                        }
                    }
                } else {
                    try {
                        decoderThread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }

            // Clean up
            if (bufferQueue != null) {
                // Pending frames are discarded so the next stream starts with an empty queue.
                bufferQueue.clearBuffer();
            }
            if (codec != null) {
                try {
                    codec.stop();
                    codec.release();
                } catch (Exception e) {
                    // Ignore
                }
                codec = null;
            }
            // The next stream of this player makes its own codec and decoder thread.
            isCodecReady = false;
            // Clearing rtspClient lets initRTSP build a new client; a failed client has cleared it
            // already. A stop that clientStopped already reported is not reported again: by now
            // the listener may play a new stream.
            if (rtspClient != null) {
                rtspClient.setDelegate(null);
                rtspClient = null;
            }
            if (listener != null && live555State != Live555State.STOPPED) {
                listener.playerStopped();
            }

            Log.d(TAG, "run finished");
        }
    };


    /**
     * Audio decode loop on audioDecoderThread. It waits for the AAC codec, creates a 16 kHz mono
     * 16-bit streaming AudioTrack, then, while audioPlaying is set, moves one queued frame into
     * the codec and writes one decoded PCM chunk to the track per pass, sleeping 50 ms each time.
     * It ends on endOfAudioStream, an end-of-stream flag or an interrupt, then releases the track
     * and codec.
     */
    Runnable audioDecoder = new Runnable() {
        @Override
        public void run() {

            Log.d(TAG, "Audio Run started");

            endOfAudioStream = false;

            // Wait for codec to be initialised
            while ((audioCodec == null)) {
                try {
                    audioDecoderThread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }

            // Both waits poll every 100 ms; clientAudioMediaFormatReady sets audioCodec before
            // isAudioCodecReady, so the second wait is usually short.
            while (!isAudioCodecReady) {
                try {
                    audioDecoderThread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }

            ByteBuffer[] inputBuffers;
            ByteBuffer[] outputBuffers;

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            // As in the video decoder, the buffer arrays are fetched once and only the output
            // array is refreshed.
            inputBuffers = audioCodec.getInputBuffers();
            outputBuffers = audioCodec.getOutputBuffers();

            // The track starts at 16000 Hz mono; its rate is changed later when the codec reports
            // its output format.
            int minSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
            // Starts muted, so nothing is heard until setVolume is called.
            audioTrack.setStereoVolume(0, 0);
            audioTrack.play();

            while (!endOfAudioStream) {

                // Feeding and draining happen only while audioPlaying is set; otherwise the pass
                // just sleeps.
                if ((audioPlaying) && (audioCodec != null) && (isAudioCodecReady)) {
                    try {
                        int index = audioCodec.dequeueInputBuffer(TIMEOUT_USEC);
                        if (index >= 0) {

                            // fill inputBuffers[inputBufferIndex] with valid data
                            if (live555State == Live555State.STOPPING) {
                                audioCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            } else {


                                AudioFrameBuffer audioFrame = audioBufferQueue.retrieve();

                                audioBufferCount--;

                                // Below 5 frames feeding stops until clientAudioFrame pushes the
                                // count above 15 again.
                                if (audioBufferCount < 5) {
                                    audioPlaying = false;
                                    Log.d("SFX100", "Audio Not Playing");
                                }

                                // A frame is submitted only while more than one frame remains
                                // counted.
                                if ((audioBufferCount > 1) && (audioFrame != null)) {
                                    if (inputBuffers != null) {
                                        ByteBuffer buffer = inputBuffers[index];
                                        if (buffer != null) {
                                            buffer.clear();
                                            buffer.put(audioFrame.getSampleBuffer());
                                            buffer.flip();
                                            // Unlike the video path, the frame's own timestamp is
                                            // passed as the presentation time.
                                            audioCodec.queueInputBuffer(index, 0, audioFrame.getSampleBuffer().capacity(), audioFrame.getTimestamp(), 0);
                                            audioFrame.getSampleBuffer().clear();
                                        }
                                    }
                                }


                            }

                        }

                        int outputBufferIndex = audioCodec.dequeueOutputBuffer(info, TIMEOUT_USEC);
                        switch (outputBufferIndex) {
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                                outputBuffers = audioCodec.getOutputBuffers();
                                break;
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED format : " + audioCodec.getOutputFormat());
                                android.media.MediaFormat format = audioCodec.getOutputFormat();
                                // The track's playback rate follows the decoder's sample rate, so
                                // 44100 Hz output plays at 44100 samples per second on a track
                                // created for 16000.
                                audioTrack.setPlaybackRate(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                                break;
                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                Log.d("SFX100", "INFO_TRY_AGAIN_LATER");
                                break;
                            default:
                                // Decoded PCM is copied out and written to the track, which in
                                // stream mode blocks until it has room; the buffer is then
                                // released without rendering.
                                ByteBuffer buf = outputBuffers[outputBufferIndex];
                                byte[] chunk = new byte[info.size];
                                buf.get(chunk);
                                buf.clear();
                                audioTrack.write(chunk,0,chunk.length);
                                audioCodec.releaseOutputBuffer(outputBufferIndex, false);
                                break;
                        }
                    } catch (IllegalStateException e2) {
                        System.err.println(e2.getLocalizedMessage());
                    }
                    // info keeps the last output's flags, so the end-of-stream buffer queued in
                    // STOPPING ends the loop once it is decoded.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
                try {
                    // Unlike the video loop, this sleep runs on every pass, idle ones included.
                    audioDecoderThread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }

            // Clean up
            audioBufferQueue.clearBuffer();

            audioTrack.stop();
            audioTrack.release();
            // Once the track is released and null, setVolume does nothing until the next audio
            // thread creates a track.
            audioTrack = null;

            if (audioCodec != null) {
                try {
                    audioCodec.stop();
                    audioCodec.release();
                } catch (Exception e) {
                    // Ignore
                }
                audioCodec = null;
            }
            // Clearing the flag lets the next clientAudioMediaFormatReady build a new codec and
            // thread.
            isAudioCodecReady = false;
            Log.d(TAG, "Audio Run finished");

        }
    };


    /**
     * Runs on rtspThread and reads rtspClient when it runs, so a client cleared in the meantime
     * only causes a log line.
     */
    Runnable reader = new Runnable() {
            public void run() {
                if (rtspClient != null) {
                    Log.d(TAG, "reader rtspClient.start()");
                    rtspClient.start();
                } else {
                    Log.e(TAG, "reader start rtspClient is null");
                }
            }
        };

        /*****	Stop reading the Video ****/

        Runnable stopReader = new Runnable() {
            // Started by stopRTSP and by the start timeout; rtspClient is read at run time, not
            // when the thread was created.
            public void run() {
                if (rtspClient != null) {
                    Log.d(TAG, "stopReader rtspClient.stop()");
                    rtspClient.stop();
                } else {
                    Log.e(TAG, "reader stop rtspClient is null");
                }
            }
        };


        /*****	Pause reading the Video ****/

        Runnable pauseReader = new Runnable() {
            // Started by pauseRTSP; skipped with a log line if the client has been cleared by
            // then.
            public void run() {
                if (rtspClient != null) {
                    rtspClient.pause();
                } else {
                    Log.e(TAG, "reader pause rtspClient is null");
                }
            }
        };

        /*****	Resume reading the Video ****/

        Runnable playReader = new Runnable() {
            // Started by playRTSP; skipped with a log line if the client has been cleared by then.
            public void run() {
                if (rtspClient != null) {
                    rtspClient.play();
                } else {
                    Log.e(TAG, "reader play rtspClient is null");
                }
            }
        };




    /**
     * Read without synchronisation, so the value can lag writes from the client, timer and decoder
     * threads.
     */
    public Live555State getLive555State() {
        return live555State;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * Reflects the last start, stop, failure or download result; it is not cleared by stopRTSP
     * itself, only by the callbacks that follow.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Must be set before clientMediaFormatReady configures the codec and before a download
     * completes, since both hand surface on at that moment; adjustAspectRatio does nothing while
     * it is null.
     */
    public void setSurface(Surface s) {
        this.surface = s;
    }

    /**
     * adjustAspectRatio reads and sets this view's transform, so the view must be set before that
     * call.
     */
    public void setSurfaceView(TextureView v) {
        this.surfaceView = v;
    }

}
