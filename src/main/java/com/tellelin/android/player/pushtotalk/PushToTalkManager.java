/*
 * Sends the phone microphone to a camera during push to talk. initialize mutes the player and
 * requests the camera's audio output URL. The URL callback starts a background task that records
 * 16-bit PCM, turns each sample into one G711 µ-law byte and writes it to a chunked HTTP upload.
 * stopRecording schedules the recorder stop and a later unmute. currentState is read and written
 * by callbacks, Timer threads and the background task alike, and it decides which calls take
 * effect.
 */
package com.tellelin.android.player.pushtotalk;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.tellelin.android.R;
import com.tellelin.android.network.rest.asynctasks.CameraWSAsyncTasks;
import com.tellelin.android.network.rest.responses.listeners.OutputURLWSListener;
import com.tellelin.android.player.managers.VPAudioManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteOrder;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton that streams microphone audio to a camera as 8 kHz mono µ-law over a chunked HTTP
 * upload. The state runs UNINITIALIZED → STARTING (URL requested) → STARTED (recording) → STOPPING
 * → UNINITIALIZED when the upload task ends, or back to UNINITIALIZED when no URL comes in time.
 */
public class PushToTalkManager implements OutputURLWSListener {
    private static final String TAG = PushToTalkManager.class.getSimpleName();

    /**
     * Created by the first getInstance call. Later calls return it and ignore their context, so
     * toasts and web services keep that first context.
     */
    private static PushToTalkManager instance;

    private VPAudioManager vpAudioManager;
    private CameraWSAsyncTasks cameraWSAsyncTasks;
    private AudioRecord recorder;

    private Context context;

    private int audioFormat;
    private int channelConfig;
    private final int sampleRate = 8000;
    private int minBufferSize;

    private enum State {
        UNINITIALIZED,
        STARTING,
        STARTED,
        STOPPING;
    }

    private State currentState;

    private PushToTalkManager() {
        channelConfig = AudioFormat.CHANNEL_IN_MONO;
        audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                channelConfig, audioFormat);
        currentState = State.UNINITIALIZED;
    }

    public static PushToTalkManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushToTalkManager();
            instance.context = context;
            instance.cameraWSAsyncTasks = new CameraWSAsyncTasks(context);
            instance.vpAudioManager = VPAudioManager.getInstance(context);

        }

        return instance;
    }

    /**
     * Joins two bytes into a signed 16-bit value: the high byte is sign-extended by the shift and
     * the low byte is masked to 0..255. For example, high 0xFF and low 0x38 give 0xFFFFFF38, which
     * is -200.
     */
    public int bytesToInt16(byte high, byte low) {
        return (high << 8) | (low & 0xFF);
    }

    /**
     * Runs a whole session in an AsyncTask. The background part reads and uploads until the
     * recorder leaves the recording state, which stopRecording's timer brings about. onPostExecute
     * then resets the state and reports the outcome.
     */
    private void openSocket(final String fetchedUrl) {
        Log.d(TAG, "openSocket with url " + fetchedUrl);
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result;

                // AudioRecord fills the buffer in native byte order, which decides which byte of
                // each pair is high. On little-endian devices it is the second byte.
                boolean isBigEndian = ByteOrder.nativeOrder().equals(
                        ByteOrder.BIG_ENDIAN);
                HttpURLConnection httpConn = null;

                try {
                    URL url = new URL(fetchedUrl);
                    httpConn = (HttpURLConnection) url.openConnection();
                    httpConn.setDoOutput(true);
                    // A chunk length of 0 selects HttpURLConnection's default chunk size, so the
                    // body streams with no preset length.
                    httpConn.setChunkedStreamingMode(0);
                    // audio/basic is the MIME type for 8 kHz mono µ-law, the format written below.
                    httpConn.setRequestProperty("Content-Type", "audio/basic");
                    httpConn.setRequestProperty("Connection", "Keep-Alive");
                    httpConn.setRequestProperty("Cache-Control", "no-cache");

                    OutputStream os = new BufferedOutputStream(httpConn.getOutputStream());

                    // Created only after the output stream is obtained, so a connection
                    // IOException starts no recording.
                    recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                            sampleRate, channelConfig, audioFormat, minBufferSize);


                    try {
                        recorder.startRecording();
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "Error when we try tu use microphone", e);
                        // Returning here still runs the finally block, so the connection is closed
                        // and the toast reports failure.
                        return false;
                    }
                    currentState = State.STARTED;

                    byte[] audioData = new byte[minBufferSize];
                    while (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        int numberOfReadBytes = recorder.read(audioData, 0,
                                audioData.length);

                        Log.d(TAG, numberOfReadBytes + " bytes were read from recorder");
                        // Error codes are skipped without writing anything. The loop condition is
                        // then checked again, so reading continues until the recorder stops.
                        if (numberOfReadBytes == AudioRecord.ERROR_INVALID_OPERATION
                                || numberOfReadBytes == AudioRecord.ERROR_BAD_VALUE) {
                            Log.e(TAG, "Bad result read from micro");
                            continue;
                        }

                        // Each byte pair is one sample, so a 640-byte buffer gives 320 µ-law
                        // bytes.
                        for (int i = 0; i < audioData.length; i += 2) {

                            int sampleValue = 0;

                            if (isBigEndian) {
                                sampleValue = bytesToInt16(audioData[i],
                                        audioData[i + 1]);
                            } else {
                                sampleValue = bytesToInt16(audioData[i + 1],
                                        audioData[i]);
                            }

                            int ulawSampleValue = G711.linear2ulaw(sampleValue);
                            // write(int) keeps only the low 8 bits, which is one µ-law byte per
                            // sample.
                            os.write(ulawSampleValue);
                        }
                        Log.d(TAG, String.format("Data sent to the camera (size : %s)", numberOfReadBytes));
                    }

                    Log.d(TAG, "Recording stopped");
                    currentState = State.STOPPING;

                    result = true;
                } catch (IOException e) {
                    Log.e(TAG, "IOException when communicating with the camera", e);
                    result = false;
                } finally {

                    Log.d(TAG, "Closing the recorder and the connection to the camera");

                    if (recorder != null) {
                        try {
                            // stop throws IllegalStateException if the recorder is not
                            // initialized. That exception is swallowed, so disconnect below still
                            // runs.
                            recorder.stop();
                            recorder.release();
                        } catch (IllegalStateException ex) {
                        }
                    }

                    if (httpConn != null) {
                        httpConn.disconnect();
                    }

                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Runs on the main thread after the background work and returns to UNINITIALIZED,
                // so initialize can act again.
                currentState = State.UNINITIALIZED;

                int resultMsg = result ? R.string.ptt_communication_closed
                        : R.string.activate_push_to_talk_failure_msg;

                toaster(resultMsg, false);
            }
        };

        task.execute();

    }

    /**
     * Acts only from UNINITIALIZED; calls in any other state are logged and ignored. The player
     * stays muted until closeConnectionWithDelay, or a failed URL request, unmutes it.
     */
    public void initialize(long cameraId) {
        if (currentState.equals(State.UNINITIALIZED)) {
            Log.d(TAG, "Initialize push to talk");
            currentState = State.STARTING;
            vpAudioManager.toggleMutePlayer(true);
            // The answer arrives through one of the two listener methods below.
            cameraWSAsyncTasks.getAudioOutputURL(cameraId, this);
        } else {
            Log.e(TAG, "Try to initialize in a wrong state");
        }
    }

    @Override
    public void onAudioOutputURLRetrievedFailure() {
        Log.e(TAG, "onAudioOutputURLRetrievedFailure");
        // Nothing was recorded: the player is heard again and push to talk can start anew
        currentState = State.UNINITIALIZED;
        vpAudioManager.toggleMutePlayer(false);
        toaster(R.string.ptt_url_not_retrieved_msg, true);
    }

    @Override
    public void onAudioOutputURLRetrievedSuccesfully(String url) {
        Log.d(TAG, "onAudioOutputURLRetrievedSuccesfully : url=" + url);
        // After a stop whose delay ran out before the URL came, nothing is recorded
        if (currentState != State.UNINITIALIZED) {
            openSocket(url);
        }
    }

    public void stopRecording() {
        // STARTING is accepted too, so a stop requested before the URL arrives still schedules the
        // recorder stop; if the URL has not come when it is due, no recording starts.
        if (currentState != State.STARTED && currentState != State.STARTING) {
            Log.e(TAG, "StopRecording asked in a wrong state");
        } else {
            Log.d(TAG, "StopRecording asked  ...");
            currentState = State.STOPPING;
            closeConnectionWithDelay();
        }
    }

    /**
     * Stopping the recorder ends the read loop in openSocket, which then closes the upload. The
     * unmute follows 5 s after the stop request in all.
     */
    private void closeConnectionWithDelay() {
        // Stop the recorder after 2s, then unmute the player 3s later
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (recorder != null
                        && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    recorder.stop();
                } else if (currentState == State.STOPPING) {
                    // The URL has not come yet
                    currentState = State.UNINITIALIZED;
                }

                // Scheduled in both branches, so the player is heard again even when no recording
                // took place.
                Timer timerVolume = new Timer();
                timerVolume.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        vpAudioManager.toggleMutePlayer(false);
                    }
                }, 3000);
            }
        }, 2000);
    }

    /**
     * Uses the context stored by the first getInstance call.
     */
    private void toaster(int messageId, boolean isLong) {
        Toast.makeText(context, messageId, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

}
