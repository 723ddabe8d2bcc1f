package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.R;
import com.tellelin.android.VPApplication;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.data.CameraTimelineTO;
import com.tellelin.android.data.LiveStreamCameraTO;
import com.tellelin.android.data.OverlayTO;
import com.tellelin.android.data.PlayBackChunkTO;
import com.tellelin.android.data.RecordChunksTO;
import com.tellelin.android.data.RecordTO;
import com.tellelin.android.data.RecordUrlTO;
import com.tellelin.android.data.enums.CameraURLType;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.network.NetworkStateReceiver;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.input.CameraPermanentRecordChunks;
import com.tellelin.android.network.rest.input.CameraPermanentRecordUrl;
import com.tellelin.android.network.rest.input.CameraTimeline;
import com.tellelin.android.network.rest.parsers.CameraWSParsers;
import com.tellelin.android.network.rest.parsers.ErrorParsers;
import com.tellelin.android.network.rest.parsers.JsonDateSerializer;
import com.tellelin.android.network.rest.parsers.RecordWSParsers;
import com.tellelin.android.network.rest.responses.data.BaseResponse;
import com.tellelin.android.network.rest.responses.listeners.ActivateOutputWSListener;
import com.tellelin.android.network.rest.responses.listeners.GetCameraListener;
import com.tellelin.android.network.rest.responses.listeners.GetLiveStreamListener;
import com.tellelin.android.network.rest.responses.listeners.GetPermanentRecordListener;
import com.tellelin.android.network.rest.responses.listeners.GetTimelineListener;
import com.tellelin.android.network.rest.responses.listeners.OutputURLWSListener;
import com.tellelin.android.network.rest.responses.listeners.OverlayWSListener;
import com.tellelin.android.ptz.PTZServiceListener;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

/**
 * Camera web-service calls. Each public method refreshes tokens, runs one REST call in an
 * AsyncTask and reports to its listener from onPostExecute, which AsyncTask runs on the UI thread.
 * getCamera is the exception: it waits for the application's network receiver before calling.
 */
public class CameraWSAsyncTasks extends BaseWSAsyncTasks implements NetworkStateReceiver.NetworkStateReceiverListener {

    private static final String TAG = "CameraWSAsyncTasks";
    private final NetworkStateReceiver networkStateReceiver;

    private long cameraId;
    private GetCameraListener cameraListener;

    /**
     * The application context must be a VPApplication or the cast throws. The receiver is shared
     * across the application, so this instance has to remove itself from it in cancelTasks.
     */
    public CameraWSAsyncTasks(Context context) {
        super(context);

        // get the network state receiver of the application
        networkStateReceiver = ((VPApplication) context.getApplicationContext()).getNetworkStateReceiver();
    }

    /**
     * Reached only through networkAvailable. The listener gets the camera on success, or the
     * failure callback with a string resource id.
     */
    private void fetchCamera(final long cameraId, final GetCameraListener callbackTarget) {
        Log.v(TAG, "getCamera for camera id : " + cameraId);
        final String url = restClientManager.getServerURL() + "/vms-portal/vms-api/v1/cameras/" + cameraId;
        Log.v(TAG, "url for getting camera : " + url);
        final HttpUrl httpUrl = HttpUrl.parse(url);
        // check that the url passed in parameter is valid
        if (httpUrl == null) {
            // failure on parsing the url, so call the callback with an failure
            callbackTarget.onCameraRetrievedFailure(R.string.libvlc_create_problem);
            return;
        }

        // ensure fresh tokens are used
        performActionWithFreshTokens(new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException exception) {
                if (exception != null) {
                    // Only authorization errors other than a network error log the user out and
                    // stop here. With a network error the call still goes ahead with whatever
                    // access token was passed in, and any failure then shows up in the background
                    // task.
                    if (exception.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                        // we log out the user when the exception is not linked to network connection
                        userManager.logout();
                        return;
                    }
                }
                // no exception, or only a network one, so proceed with calling the WS
                final String bearerAuth = "Bearer " + accessToken;
                // call the corresponding WS
                AsyncTask<Void, Void, CameraTO> task = new AsyncTask<Void, Void, CameraTO>() {
                    @Override
                    protected CameraTO doInBackground(Void... params) {
                        CameraTO result = null;
                        try {
                            String jsonResponse = VPRestClient.callRestWS(httpUrl, bearerAuth);
                            result = CameraWSParsers.parseGetCameraResponse(jsonResponse);
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : "+e.getMessage(), e);
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(CameraTO camera) {
                        super.onPostExecute(camera);
                        // Null stands for every failure: an HTTP error, an I/O error, or a
                        // response the parser maps to null.
                        if (camera != null) {
                            // success on retrieving the camera
                            Log.v(TAG, "Camera " + cameraId + " retrieved successfully");
                            callbackTarget.onCameraRetrievedSuccessfully(camera);
                        } else {
                            // failure on getting the camera
                            Log.v(TAG, "Camera " + cameraId + " couldn't be retrieved");
                            callbackTarget.onCameraRetrievedFailure(R.string.libvlc_create_problem);
                        }
                    }
                };
                // Started, then recorded in the inherited tasks collection. Both happen inside the
                // token callback, so nothing is started or recorded when the user is logged out
                // above.
                task.execute();
                tasks.add(task);
            }
        });
    }

    /**
     * Asks the server to activate the camera's output. The listener gets only success or failure,
     * with no payload.
     */
    public void activateCameraOutput(final long cameraId, final ActivateOutputWSListener callbackTarget) {
        Log.v(TAG, "activateCameraOutput for camera id : " + cameraId);
        // %s prints the long in decimal. For example, camera 42 gives
        // ".../cameras/activate-output/42".
        final String url = String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/v1/cameras/activate-output/%s", cameraId);
        Log.v(TAG, "url for activating output : " + url);
        final HttpUrl httpUrl = HttpUrl.parse(url);
        // ensure fresh tokens are used
        performActionWithFreshTokens(new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException exception) {
                if (exception != null) {
                    if (exception.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                        // we log out the user when the exception is not linked to network connection
                        userManager.logout();
                        return;
                    }
                }
                // no exception, or only a network one, so proceed with calling the WS
                final String bearerAuth = "Bearer " + accessToken;
                // call the corresponding WS
                AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // Starts at false, so any caught exception is reported as "not activated".
                        Boolean result = false;
                        try {
                            String jsonResponse = VPRestClient.callRestWS(httpUrl, bearerAuth);
                            result = CameraWSParsers.parseActivateOutputResponse(jsonResponse);
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : "+e.getMessage(), e);
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(Boolean activated) {
                        super.onPostExecute(activated);
                        if (activated) {
                            // success on activating the output
                            Log.v(TAG, "Output activated successfully");
                            callbackTarget.onOutputActivatedSuccesfully();
                        } else {
                            // failure on activating the output
                            Log.v(TAG, "Output couldn't be activated");
                            callbackTarget.onOutputActivatedFailure();
                        }
                    }
                };
                task.execute();
                tasks.add(task);
            }
        });
    }

    @Override
    public void cancelTasks() {
        // Unregistered before the base cancellation, so a pending getCamera no longer triggers
        // fetches or failure callbacks once this instance is torn down.
        networkStateReceiver.removeListener(this);
        super.cancelTasks();
    }

    /**
     * Move the PTZ camera
     * @param cameraId the id of the camera to move
     * @param speedX the pan speed
     * @param speedY the tilt speed
     * @param callbackTarget the listener to warn
     */
    public void continuousPanTiltMove(long cameraId, int speedX, int speedY, final PTZServiceListener callbackTarget) {
        Log.v(TAG, "PTZ move for camera " + cameraId);
        // For example, camera 12 with speedX -3 and speedY 5 gives
        // ".../continuouspantiltmove/12?panspeed=-3&tiltspeed=5".
        final String url = String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/v1/cameras/continuouspantiltmove/%s?panspeed=%s&tiltspeed=%s", cameraId, String.valueOf(speedX), String.valueOf(speedY));
        Log.v(TAG, "url for ptz : " + url);
        final HttpUrl httpUrl = HttpUrl.parse(url);
        // ensure fresh tokens are used
        performActionWithFreshTokens(new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException exception) {
                if (exception != null) {
                    if (exception.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                        // we log out the user when the exception is not linked to network connection
                        userManager.logout();
                        return;
                    }
                }
                // no exception, or only a network one, so proceed with calling the WS
                final String bearerAuth = "Bearer " + accessToken;
                // call the corresponding WS
                AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        String resultMsg = null;
                        try {
                            String jsonResponse = VPRestClient.callRestWS(httpUrl, bearerAuth);
                            // PTZ responses are read only as a BaseResponse. The command's result
                            // is judged by whether a message came back, not by its content.
                            Gson gson = new Gson();
                            // parse response as a base response to get its message
                            BaseResponse response = gson.fromJson(jsonResponse, BaseResponse.class);
                            // A body without a message gives null here, which onPostExecute
                            // reports as a failed command just like a network error.
                            resultMsg = response.getMessage();
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : "+e.getMessage(), e);
                        }

                        return resultMsg;
                    }

                    @Override
                    protected void onPostExecute(String message) {
                        super.onPostExecute(message);
                        // Only the message's presence matters. Any text, even an empty one, counts
                        // as success.
                        if (message != null) {
                            // success on executing the PTZ command
                            Log.v(TAG, "PTZ action done successfully");
                            callbackTarget.onPTZCommandExecuted(true);
                        } else {
                            // failure on executing the PTZ command
                            Log.v(TAG, "PTZ action can't be processed");
                            callbackTarget.onPTZCommandExecuted(false);
                        }
                    }
                };
                task.execute();
                tasks.add(task);
            }
        });
    }

    /**
     * Fetches the URL for sending audio to the camera. A null URL from the parser is reported as a
     * failure.
     */
    public void getAudioOutputURL(final long cameraId, final OutputURLWSListener callbackTarget) {
        Log.v(TAG, "getAudioOutputURL for camera id : " + cameraId);
        final String url = String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/v1/cameras/audio/%s/output/url", cameraId);
        Log.v(TAG, "url for getting the audio output url : " + url);
        final HttpUrl httpUrl = HttpUrl.parse(url);
        // ensure fresh tokens are used
        performActionWithFreshTokens(new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException exception) {
                if (exception != null) {
                    if (exception.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                        // we log out the user when the exception is not linked to network connection
                        userManager.logout();
                        return;
                    }
                }
                // no exception, or only a network one, so proceed with calling the WS
                final String bearerAuth = "Bearer " + accessToken;
                // call the corresponding WS
                AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        String audioOutputURL = null;
                        try {
                            String jsonResponse = VPRestClient.callRestWS(httpUrl, bearerAuth);
                            audioOutputURL = CameraWSParsers.parseGetAudioOutputURLResponse(jsonResponse);
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : "+e.getMessage(), e);
                        }
                        return audioOutputURL;
                    }

                    @Override
                    protected void onPostExecute(String audioOutputURL) {
                        super.onPostExecute(audioOutputURL);
                        if (audioOutputURL != null) {
                            // success on retrieving the audio output url
                            Log.v(TAG, "Audio output url retrieved successfully");
                            callbackTarget.onAudioOutputURLRetrievedSuccesfully(audioOutputURL);
                        } else {
                            // failure on retrieving the audio output url
                            Log.v(TAG, "Audio output url couldn't be retrieved");
                            callbackTarget.onAudioOutputURLRetrievedFailure();
                        }
                    }
                };
                task.execute();
                tasks.add(task);
            }
        });
    }

    /**
     * Check the presence of the network and add a listener to call the web service as soon
     * as the network connection is available.
     * @param cameraId the id of the camera
     * @param callbackTarget the listener to warn
     */
    public void getCamera(long cameraId, GetCameraListener callbackTarget) {
        // Both fields are set before registering, so any network callback finds this request's id
        // and listener. An instance holds one pending request: a second call replaces the first id
        // and listener, and only the last caller is answered.
        this.cameraId = cameraId;
        this.cameraListener = callbackTarget;
        // No call is made here. The fetch runs from networkAvailable when the receiver reports a
        // connection, and networkUnavailable reports a failure instead.
        networkStateReceiver.addListener(CameraWSAsyncTasks.this);
    }

    public void getLiveStreamWithToken(final long cameraId, final CameraURLType urlType, final String token, final GetLiveStreamListener callbackTarget) {
        Log.v(TAG, "getLiveStream for camera id : " + cameraId);
        // The token is the third path segment after the URL type's toString form. For example,
        // camera 5 gives ".../live-stream/5/<urlType>/<token>".
        final String url = String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/v1/cameras/live-stream/%s/%s/%s", cameraId, urlType.toString(), token);
        Log.v(TAG, "url for getting live stream : " + url);
        final HttpUrl httpUrl = HttpUrl.parse(url);
        Log.v(TAG, "httpUrl : "+httpUrl);
        // ensure fresh tokens are used
        performActionWithFreshTokens(new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException exception) {
                if (exception != null) {
                    if (exception.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                        // we log out the user when the exception is not linked to network connection
                        userManager.logout();
                        return;
                    }
                }
                // no exception, or only a network one, so proceed with calling the WS
                final String bearerAuth = "Bearer " + accessToken;
                // call the corresponding WS
                AsyncTask<Void, Void, LiveStreamCameraTO> task = new AsyncTask<Void, Void, LiveStreamCameraTO>() {
                    @Override
                    protected LiveStreamCameraTO doInBackground(Void... params) {
                        LiveStreamCameraTO liveStreamTO = null;
                        try {
                            String jsonResponse = VPRestClient.callRestWS(httpUrl, bearerAuth);
                            liveStreamTO = CameraWSParsers.parseGetLiveStreamURLResponse(jsonResponse);
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : "+e.getMessage(), e);
                        }
                        return liveStreamTO;
                    }

                    @Override
                    protected void onPostExecute(LiveStreamCameraTO liveStreamCameraTO) {
                        super.onPostExecute(liveStreamCameraTO);
                        // A non-null TO is passed on as is. Its playback URL is only logged here.
                        if (liveStreamCameraTO != null) {
                            // success on retrieving the live stream
                            Log.v(TAG, "Live stream retrieved successfully" + liveStreamCameraTO.getPlayBackUrl());
                            callbackTarget.onLiveStreamRetrievedSuccessfully(liveStreamCameraTO);
                        } else {
                            // failure on getting the live stream
                            Log.v(TAG, "Live stream list couldn't be retrieved");
                            callbackTarget.onLiveStreamRetrievedFailure();
                        }
                    }
                };
                task.execute();
                tasks.add(task);
            }
        });
    }

    /**
     * The id is an overlay id, not a camera id, although the path sits under cameras. For example,
     * overlay 9 gives ".../cameras/overlay/9".
     */
    public void getOverlayById(final long overlayId, final OverlayWSListener callbackTarget) {
        Log.v(TAG, "getOverlayById for overlay id : " + overlayId);
        final String url = String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/v1/cameras/overlay/%s", overlayId);
        Log.v(TAG, "url for getting the overlay : " + url);
        final HttpUrl httpUrl = HttpUrl.parse(url);
        // ensure fresh tokens are used
        performActionWithFreshTokens(new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException exception) {
                if (exception != null) {
                    if (exception.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                        // we log out the user when the exception is not linked to network connection
                        userManager.logout();
                        return;
                    }
                }
                // no exception, or only a network one, so proceed with calling the WS
                final String bearerAuth = "Bearer " + accessToken;
                // call the corresponding WS
                AsyncTask<Void, Void, OverlayTO> task = new AsyncTask<Void, Void, OverlayTO>() {
                    @Override
                    protected OverlayTO doInBackground(Void... params) {
                        OverlayTO overlayTO = null;
                        try {
                            String jsonResponse = VPRestClient.callRestWS(httpUrl, bearerAuth);
                            overlayTO = CameraWSParsers.parseGetOverlayResponse(jsonResponse);
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : "+e.getMessage(), e);
                        }
                        return overlayTO;
                    }

                    @Override
                    protected void onPostExecute(OverlayTO overlayTO) {
                        super.onPostExecute(overlayTO);
                        if (overlayTO != null) {
                            // success on retrieving the overlay
                            Log.v(TAG, "Overlay retrieved successfully");
                            callbackTarget.onGetOverlaySuccesfully(overlayTO);
                        } else {
                            // failure on getting the overlay
                            Log.v(TAG, "Overlay couldn't be retrieved");
                            callbackTarget.onGetOverlayFailure();
                        }
                    }
                };
                task.execute();
                tasks.add(task);
            }
        });
    }

    /**
     * POSTs a JSON body describing the record window and accepted protocols, and gets back the
     * playback chunks for that window.
     */
    public void getPlayBackPermanentRecord(final long cameraId, final RecordTO record, final Csts.CommunicationType communicationType, final List<CameraURLType> protocols, final GetPermanentRecordListener callbackTarget) {
        Log.v(TAG, "get permanent record for camera " + cameraId);
        final String url = restClientManager.getServerURL() + "/vms-portal/vms-api/v1/cameras/permanent-record";
        Log.v(TAG, "url for get permanent record : " + url);
        final HttpUrl httpUrl = HttpUrl.parse(url);
        // ensure fresh tokens are used
        performActionWithFreshTokens(new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException exception) {
                if (exception != null) {
                    if (exception.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                        // we log out the user when the exception is not linked to network connection
                        userManager.logout();
                        return;
                    }
                }
                // no exception, or only a network one, so proceed with calling the WS
                final String bearerAuth = "Bearer " + accessToken;
                // call the corresponding WS
                AsyncTask<Void, Void, RecordChunksTO> task = new AsyncTask<Void, Void, RecordChunksTO>() {
                    @Override
                    protected RecordChunksTO doInBackground(Void... params) {
                        RecordChunksTO result = null;
                        try {
                            // create the permanent record chunks parameter
                            CameraPermanentRecordChunks permanentRecordChunks = new CameraPermanentRecordChunks();
                            permanentRecordChunks.setCameraId(cameraId);
                            // The record dates are Longs holding milliseconds since the epoch.
                            // They are unboxed into Date objects so the date adapter below can
                            // serialize them.
                            permanentRecordChunks.setBeginDate(new Date(record.getBeginDate().longValue()));
                            permanentRecordChunks.setEndDate(new Date(record.getEndDate().longValue()));
                            permanentRecordChunks.setUrlTypes(protocols);
                            permanentRecordChunks.setComType(communicationType);

                            // transform the permanent record chunks to json in order to call the WS
                            GsonBuilder builder = new GsonBuilder();
                            // Dates go through JsonDateSerializer instead of Gson's default Date
                            // format, so the server receives the format that adapter writes.
                            builder.registerTypeAdapter(Date.class, new JsonDateSerializer());
                            Gson gson = builder.create();
                            String jsonData = gson.toJson(permanentRecordChunks);

                            // call the WS and get the result
                            String jsonResponse = VPRestClient.callPostRestWS(httpUrl, jsonData, bearerAuth);
                            // The chunk response is parsed by the record parsers, not the camera
                            // parsers.
                            result = RecordWSParsers.parseGetPlayBackRecordChunksResponse(jsonResponse);
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : "+e.getMessage(), e);
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(RecordChunksTO recordChunksTO) {
                        super.onPostExecute(recordChunksTO);
                        Log.v(TAG, "Record retrieved successfully");
                        // The listener is always called on the success method. A null
                        // RecordChunksTO is the only sign that the call or parsing failed.
                        callbackTarget.onPermanentRecordRetrievedSuccessfully(recordChunksTO);
                    }
                };
                task.execute();
                tasks.add(task);
            }
        });
    }

    /**
     * POSTs one playback chunk's type and window, and gets back the stream URL for that chunk.
     */
    public void getPlayBackPermanentRecordUrl(final long cameraId, final PlayBackChunkTO recordChunk, final Csts.CommunicationType communicationType, final GetPermanentRecordListener callbackTarget) {
        Log.v(TAG, "get permanent record url for camera " + cameraId);
        final String url = restClientManager.getServerURL() + "/vms-portal/vms-api/v1/cameras/permanent-record/stream";
        Log.v(TAG, "url for get permanent record url : " + url);
        final HttpUrl httpUrl = HttpUrl.parse(url);
        // ensure fresh tokens are used
        performActionWithFreshTokens(new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException exception) {
                if (exception != null) {
                    if (exception.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                        // we log out the user when the exception is not linked to network connection
                        userManager.logout();
                        return;
                    }
                }
                // no exception, or only a network one, so proceed with calling the WS
                final String bearerAuth = "Bearer " + accessToken;
                // call the corresponding WS
                AsyncTask<Void, Void, RecordUrlTO> task = new AsyncTask<Void, Void, RecordUrlTO>() {
                    @Override
                    protected RecordUrlTO doInBackground(Void... params) {
                        RecordUrlTO result = null;
                        try {
                            CameraPermanentRecordUrl permanentRecordUrl = new CameraPermanentRecordUrl();
                            permanentRecordUrl.setCameraId(cameraId);
                            // The URL type comes from the chunk itself, not from a protocol list
                            // as in getPlayBackPermanentRecord.
                            permanentRecordUrl.setUrlType(recordChunk.getUrlType());
                            // Chunk dates are passed through without conversion, unlike the Long
                            // record dates above.
                            permanentRecordUrl.setBeginDate(recordChunk.getBeginDate());
                            permanentRecordUrl.setEndDate(recordChunk.getEndDate());
                            permanentRecordUrl.setComType(communicationType);

                            // transform the permanent record url parameter to json in order to call the WS
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            // The same date adapter as the other POST calls, so every request body
                            // uses one date format.
                            gsonBuilder.registerTypeAdapter(Date.class, new JsonDateSerializer());
                            Gson gson = gsonBuilder.create();
                            String jsonData = gson.toJson(permanentRecordUrl);

                            // call the WS and get the result
                            String jsonResponse = VPRestClient.callPostRestWS(httpUrl, jsonData, bearerAuth);
                            result = RecordWSParsers.parseRecordUrlTO(jsonResponse);
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : "+e.getMessage(), e);
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(RecordUrlTO recordUrlTO) {
                        super.onPostExecute(recordUrlTO);
                        Log.v(TAG, "Permanent record url retrieved successfully");
                        // The listener is always called on the success method. A null RecordUrlTO
                        // is the only sign that the call or parsing failed.
                        callbackTarget.onPermanentRecordUrlRetrievedSuccessfully(recordUrlTO);
                    }
                };
                task.execute();
                tasks.add(task);
            }
        });
    }

    /**
     * POSTs a timeline request for one camera between start and end. camera must be non-null,
     * since its id is read for the log and the request body.
     */
    public void getTimeline(final CameraTO camera, final Date start, final Date end, final List<CameraURLType> protocols, final GetTimelineListener callbackTarget) {
        Log.v(TAG, "getTimeline for camera " + camera.getCameraId());
        final String url = restClientManager.getServerURL() + "/vms-portal/vms-api/v1/cameras/timeline";
        Log.v(TAG, "url for getting timeline : " + url);
        final HttpUrl httpUrl = HttpUrl.parse(url);
        // ensure fresh tokens are used
        performActionWithFreshTokens(new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException exception) {
                if (exception != null) {
                    if (exception.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                        // we log out the user when the exception is not linked to network connection
                        userManager.logout();
                        return;
                    }
                }
                // no exception, or only a network one, so proceed with calling the WS
                final String bearerAuth = "Bearer " + accessToken;
                // call the corresponding WS
                AsyncTask<Void, Void, CameraTimelineTO> task = new AsyncTask<Void, Void, CameraTimelineTO>() {
                    @Override
                    protected CameraTimelineTO doInBackground(Void... params) {
                        CameraTimelineTO result = null;
                        try {
                            CameraTimeline timeline = new CameraTimeline();
                            // The endpoint takes a list of cameras. This call always sends exactly
                            // the one given.
                            timeline.setCameras(Arrays.asList(new Long[]{camera.getCameraId()}));
                            timeline.setStart(start);
                            timeline.setEnd(end);
                            timeline.setUrlTypes(protocols);

                            // transform the timeline parameter to json in order to call the WS
                            GsonBuilder builder = new GsonBuilder();
                            // The start and end Dates are serialized by JsonDateSerializer, like
                            // the other request bodies.
                            builder.registerTypeAdapter(Date.class, new JsonDateSerializer());
                            Gson gson = builder.create();
                            String jsonData = gson.toJson(timeline);

                            // call the WS and get the result
                            String jsonResponse = VPRestClient.callPostRestWS(httpUrl, jsonData, bearerAuth);
                            result = CameraWSParsers.parseGetTimelineResponse(jsonResponse);
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : "+e.getMessage(), e);
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(CameraTimelineTO cameraTimelineTO) {
                        super.onPostExecute(cameraTimelineTO);
                        Log.v(TAG, "Timeline retrieved successfully");
                        // start and end are handed back with the result so the listener can tell
                        // which window it belongs to. A null timeline means the call or parsing
                        // failed.
                        callbackTarget.onTimelineRetrievedSuccessfully(cameraTimelineTO, start, end);
                    }
                };
                task.execute();
                tasks.add(task);
            }
        });
    }

    /**
     * Move the PTZ camera
     * @param cameraId the id of the camera to move
     * @param xCoordinate the x of the position to center
     * @param yCoordinate the y of the position to center
     * @param imageWidth the width of the image displayed
     * @param imageHeight the height of the image displayed
     * @param callbackTarget the listener to warn
     */
    public void panTiltMoveCenter(long cameraId, int xCoordinate, int yCoordinate, int imageWidth, int imageHeight, final PTZServiceListener callbackTarget) {
        Log.v(TAG, "PTZ center for camera " + cameraId);
        // For example, camera 7 with a point at 320,240 on a 640x480 image gives
        // ".../center/7?xCoordinate=320&yCoordinate=240&imageWidth=640&imageHeight=480".
        final String url = String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/v1/cameras/center/%s?xCoordinate=%s&yCoordinate=%s&imageWidth=%s&imageHeight=%s", cameraId, String.valueOf(xCoordinate), String.valueOf(yCoordinate), String.valueOf(imageWidth), String.valueOf(imageHeight));
        Log.v(TAG, "url for ptz : " + url);
        final HttpUrl httpUrl = HttpUrl.parse(url);
        // ensure fresh tokens are used
        performActionWithFreshTokens(new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException exception) {
                if (exception != null) {
                    if (exception.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                        // we log out the user when the exception is not linked to network connection
                        userManager.logout();
                        return;
                    }
                }
                // no exception, or only a network one, so proceed with calling the WS
                final String bearerAuth = "Bearer " + accessToken;
                // call the corresponding WS
                AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        String resultMsg = null;
                        try {
                            String jsonResponse = VPRestClient.callRestWS(httpUrl, bearerAuth);
                            Gson gson = new Gson();
                            // parse response as a base response to get its message
                            BaseResponse response = gson.fromJson(jsonResponse, BaseResponse.class);
                            // As in continuousPanTiltMove, success means only that the response
                            // carried a message.
                            resultMsg = response.getMessage();
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : "+e.getMessage(), e);
                        }
                        return resultMsg;
                    }

                    @Override
                    protected void onPostExecute(String message) {
                        super.onPostExecute(message);
                        if (message != null) {
                            // success on executing the PTZ command
                            Log.v(TAG, "PTZ action done successfully");
                            callbackTarget.onPTZCommandExecuted(true);
                        } else {
                            // failure on executing the PTZ command
                            Log.v(TAG, "PTZ action can't be processed");
                            callbackTarget.onPTZCommandExecuted(false);
                        }
                    }
                };
                task.execute();
                tasks.add(task);
            }
        });
    }

    /**
     * Ask for a zoom move with a specified speed
     * @param cameraId the id of the ptz cameras
     * @param speed the zoom move speed
     * @param callbackTarget the callback listener
     */
    public void panTiltMoveZoom(long cameraId, int speed, final PTZServiceListener callbackTarget) {
        Log.v(TAG, "PTZ zoom for camera " + cameraId);
        // For example, camera 4 with speed -2 gives ".../continuouszoommove/4?zoomspeed=-2".
        final String url = String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/v1/cameras/continuouszoommove/%s?zoomspeed=%s", cameraId, String.valueOf(speed));
        Log.v(TAG, "url for ptz : " + url);
        final HttpUrl httpUrl = HttpUrl.parse(url);
        // ensure fresh tokens are used
        performActionWithFreshTokens(new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException exception) {
                if (exception != null) {
                    if (exception.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                        // we log out the user when the exception is not linked to network connection
                        userManager.logout();
                        return;
                    }
                }
                // no exception, or only a network one, so proceed with calling the WS
                final String bearerAuth = "Bearer " + accessToken;
                // call the corresponding WS
                AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        String resultMsg = null;
                        try {
                            String jsonResponse = VPRestClient.callRestWS(httpUrl, bearerAuth);
                            Gson gson = new Gson();
                            // parse response as a base response to get its message
                            BaseResponse response = gson.fromJson(jsonResponse, BaseResponse.class);
                            // As with the other PTZ calls, a response without a message is
                            // reported as a failed command.
                            resultMsg = response.getMessage();
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : "+e.getMessage(), e);
                        }
                        return resultMsg;
                    }

                    @Override
                    protected void onPostExecute(String message) {
                        super.onPostExecute(message);
                        if (message != null) {
                            // success on executing the PTZ command
                            Log.v(TAG, "PTZ action done successfully");
                            callbackTarget.onPTZCommandExecuted(true);
                        } else {
                            // failure on executing the PTZ command
                            Log.v(TAG, "PTZ action can't be processed");
                            callbackTarget.onPTZCommandExecuted(false);
                        }
                    }
                };
                task.execute();
                tasks.add(task);
            }
        });
    }

    @Override
    public void networkAvailable() {
        // Uses the id and listener stored by getCamera. This does not unregister, so if the
        // receiver notifies again, the camera is fetched again until cancelTasks removes this
        // instance.
        fetchCamera(cameraId, cameraListener);
    }

    @Override
    public void networkUnavailable() {
        // Failure with the no-network message, which differs from the message used when the fetch
        // itself fails. cameraListener is always set here, because registration happens only after
        // getCamera assigns it.
        cameraListener.onCameraRetrievedFailure(R.string.no_network_connection);
    }
}
