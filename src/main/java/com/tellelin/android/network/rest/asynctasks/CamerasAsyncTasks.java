/*
 * Fetches a single camera by id, and a camera's live-stream URL, from the server. Each request
 * first gets fresh tokens, then runs in a background AsyncTask whose result goes to a listener on
 * the UI thread. The single-camera request is deferred: getCamera stores the id and listener in
 * fields and registers with the application's NetworkStateReceiver, and networkAvailable then
 * calls fetchCamera with those fields. The live-stream request is sent at once and does not go
 * through the receiver. cancelTasks removes the receiver registration before handing over to the
 * base class's cancelTasks.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.R;
import com.tellelin.android.VPApplication;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.data.LiveStreamCameraTO;
import com.tellelin.android.data.enums.CameraURLType;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.network.NetworkStateReceiver;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.parsers.CameraWSParsers;
import com.tellelin.android.network.rest.parsers.ErrorParsers;
import com.tellelin.android.network.rest.responses.listeners.GetItemCameraListener;
import com.tellelin.android.network.rest.responses.listeners.GetItemLiveStreamListener;

import java.io.IOException;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

public class CamerasAsyncTasks extends BaseWSAsyncTasks implements NetworkStateReceiver.NetworkStateReceiverListener {
    private static final String TAG = "CamerasAsyncTasks";

    private final NetworkStateReceiver networkStateReceiver;
    private GetItemCameraListener cameraListener;
    /**
     * Holds the id from the most recent getCamera call. A second call before the network callback
     * overwrites both this and the listener.
     */
    private long cameraId;

    public CamerasAsyncTasks(Context context) {
        super(context);
        // The application context must be a VPApplication, or this cast throws ClassCastException.
        networkStateReceiver = ((VPApplication) context.getApplicationContext()).getNetworkStateReceiver();
    }

    /**
     * Method called by the device to get a camera by its id from the server depending on the user
     * account
     */
    public void getCamera(long cameraId, GetItemCameraListener cameraListener) {
        // Both fields are read later by networkAvailable and networkUnavailable, which take no
        // arguments.
        this.cameraId = cameraId;
        this.cameraListener = cameraListener;
        networkStateReceiver.addListener(this);
    }

    private void fetchCamera(long cameraId, final GetItemCameraListener callbackTarget) {
        // The id is appended as a decimal path segment; for example, id 42 gives
        // .../v1/cameras/42.
        String url = restClientManager.getServerURL() + "/vms-portal/vms-api/v1/cameras/" + cameraId;
        final HttpUrl httpUrl = HttpUrl.parse(url);
        // HttpUrl.parse returns null for a string it cannot parse, such as a server URL with no
        // http or https scheme. In that case the failure is reported at once and no tokens are
        // requested.
        if (httpUrl == null) {
            callbackTarget.onCameraRetrievedFailure(R.string.libvlc_create_problem);
            return;
        }
        performActionWithFreshTokens(new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                // Non-network authorization errors log the user out and return without calling the
                // listener. A network error still sends the request.
                if (ex != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    userManager.logout();
                    return;
                }
                final String authorizationHeader = "Bearer " + accessToken;
                AsyncTask<Void, Void, CameraTO> task = new AsyncTask<Void, Void, CameraTO>() {

                    @Override
                    protected CameraTO doInBackground(Void... params) {
                        try {
                            String jsonResult = VPRestClient.callRestWS(httpUrl, authorizationHeader);
                            // The parsed camera goes straight to onPostExecute; either catch
                            // branch returns null instead.
                            return CameraWSParsers.parseGetCameraResponse(jsonResult);
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(CameraTO result) {
                        super.onPostExecute(result);
                        if (result != null) {
                            // cameraId here is the fetchCamera parameter captured when the request
                            // started, not the field, so a later getCamera call does not change
                            // what this line logs.
                            Log.v(TAG, "Camera " + cameraId + " retrieved successfully");
                            callbackTarget.onCameraRetrievedSuccessfully(result);
                        } else {
                            Log.v(TAG, "Camera " + cameraId + " couldn't be retrieved");
                            // The failure uses the same string resource as the unparsable-URL
                            // case, so the listener sees both the same way.
                            callbackTarget.onCameraRetrievedFailure(R.string.libvlc_create_problem);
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
        // Each availability notice refetches with the id and listener stored at that moment. This
        // class removes itself from the receiver only in cancelTasks, so repeated notices mean
        // repeated fetches.
        fetchCamera(cameraId, cameraListener);
    }

    @Override
    public void networkUnavailable() {
        // getCamera must have set the listener first, or this call throws NullPointerException.
        cameraListener.onCameraRetrievedFailure(R.string.no_network_connection);
    }

    @Override
    public void cancelTasks() {
        // Removing the receiver listener first means no later network callback on this object can
        // start a fetch once cancellation has begun.
        networkStateReceiver.removeListener(this);
        super.cancelTasks();
    }

    public void getLiveStreamWithToken(final long cameraId, CameraURLType format, String url, GetItemLiveStreamListener callbackTarget) {
        // The server URL is joined in before formatting, and the id, format.toString() and url
        // fill the three %s path slots. For example, id 7, a format whose toString is X and url
        // abc give .../cameras/live-stream/7/X/abc. String.format inserts the url argument as
        // given.
        String urlByCamera = String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/v1/cameras/live-stream/%s/%s/%s", cameraId, format.toString(), url);
        final HttpUrl httpUrl = HttpUrl.parse(urlByCamera);
        // An unparsable URL fails at once, as in fetchCamera.
        if (httpUrl == null) {
            callbackTarget.onLiveStreamRetrievedFailure();
            return;
        }

        performActionWithFreshTokens(new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                // Same authorization rule as fetchCamera: only a network error lets the request go
                // ahead.
                if (ex != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    userManager.logout();
                    return;
                }
                final String authorizationHeader = "Bearer " + accessToken;
                AsyncTask<Void, Void, LiveStreamCameraTO> task = new AsyncTask<Void, Void, LiveStreamCameraTO>() {

                    @Override
                    protected LiveStreamCameraTO doInBackground(Void... params) {
                        try {
                            String jsonResult = VPRestClient.callRestWS(httpUrl, authorizationHeader);
                            Log.e(TAG, "httpUrl" + httpUrl);
                            // A null from either catch branch below becomes the failure callback
                            // in onPostExecute.
                            return CameraWSParsers.parseGetLiveStreamURLResponse(jsonResult);
                        } catch (VPRestCallException e) {
                            // TODO manage live stream possible errors
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(LiveStreamCameraTO result) {
                        super.onPostExecute(result);
                        // Unlike fetchCamera, the failure callback here carries no message
                        // resource.
                        if (result != null) {
                            Log.v(TAG, "Live stream retrieved successfully" + result.getPlayBackUrl());
                            callbackTarget.onLiveStreamRetrievedSuccessfully(result);
                        } else {
                            Log.v(TAG, cameraId + "  Live stream list couldn't be retrieved");
                            callbackTarget.onLiveStreamRetrievedFailure();
                        }
                    }
                };
                task.execute();
                tasks.add(task);
            }
        });
    }
}
