/*
 * Fetches the account's camera list once the network is reported available. Without a customer
 * filter it sends a GET to the cameras path; with one, it POSTs the filter to a search path.
 * getCameraList only stores the listener and registers with the application's
 * NetworkStateReceiver. networkAvailable then calls fetchCameraList, which gets fresh tokens, runs
 * the HTTP call and parsing in an AsyncTask, filters the cameras by the selected groups, and
 * reports back on the UI thread. Both network callbacks read the stored listener, so getCameraList
 * must run before either of them fires.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.R;
import com.tellelin.android.VPApplication;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.filters.FilterManager;
import com.tellelin.android.network.NetworkStateReceiver;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.parsers.CameraWSParsers;
import com.tellelin.android.network.rest.parsers.ErrorParsers;
import com.tellelin.android.network.rest.responses.listeners.GetCameraListListener;

import java.io.IOException;
import java.util.List;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

public class CameraListWSAsyncTask extends BaseWSAsyncTasks implements NetworkStateReceiver.NetworkStateReceiverListener {
    private static final String TAG = CameraWSAsyncTasks.class.getSimpleName();

    private final NetworkStateReceiver networkStateReceiver;
    private final FilterManager filterManager;
    private GetCameraListListener cameraListListener;

    public CameraListWSAsyncTask(Context context) {
        super(context);
        // The application context must be a VPApplication, or this cast throws ClassCastException.
        networkStateReceiver = ((VPApplication) context.getApplicationContext()).getNetworkStateReceiver();
        filterManager = FilterManager.getInstance(context);
    }

    /**
     * Method called by the device to get its cameras from the server depending on the user
     * account
     */
    public void getCameraList(GetCameraListListener cameraListListener) {
        // Kept in a field because networkAvailable and networkUnavailable take no arguments and
        // must reach the listener later.
        this.cameraListListener = cameraListListener;
        networkStateReceiver.addListener(this);
    }

    private void fetchCameraList(final GetCameraListListener cameraListListener) {
        Log.v(TAG, "getCameraList");
        // The default is the plain cameras path; with a customer filter enabled the search path is
        // used, and doInBackground posts the filter as the request body.
        String url = restClientManager.getServerURL() + "/vms-portal/vms-api/v1/cameras/";
        if (filterManager.isCustomerFilterEnabled()) {
            url = restClientManager.getServerURL() + "/vms-portal/vms-api/v1/cameras/search/";
        }
        Log.v(TAG, "url for getting camera list : " + url);
        final HttpUrl httpUrl = HttpUrl.parse(url);

        performActionWithFreshTokens(new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                // Any authorization error other than a network error logs the user out and returns
                // without calling the listener. A network error falls through and still sends the
                // request with whatever token was passed in.
                if (ex != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    userManager.logout();
                    return;
                }
                final String authorizationHeader = "Bearer " + accessToken;

                AsyncTask<Void, Void, List<CameraTO>> task = new AsyncTask<Void, Void, List<CameraTO>>() {

                    @Override
                    protected List<CameraTO> doInBackground(Void... params) {
                        try {
                            String jsonResult = null;
                            if (filterManager.isCustomerFilterEnabled()) {
                                jsonResult = VPRestClient.callPostRestWS(httpUrl,
                                        filterManager.getCustomerFilter(), authorizationHeader);
                            } else {
                                jsonResult = VPRestClient.callRestWS(httpUrl, authorizationHeader);
                            }
                            // The parsed list goes through FilterManager.filterBySelectedGroups
                            // before it is returned, so the listener gets the filtered list rather
                            // than the raw server list.
                            return filterManager.filterBySelectedGroups(CameraWSParsers.parseGetCameraListResponse(jsonResult));
                        } catch (VPRestCallException e) {
                            // The error's JSON body is handed to ErrorParsers, but the method
                            // still returns null below, so both catch branches end in the failure
                            // callback.
                            Log.e(TAG, "Error data will be parsed", e);
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(List<CameraTO> result) {
                        super.onPostExecute(result);
                        // A null result comes from either caught exception, or from a null
                        // returned by the parser or the filter. An empty list still counts as
                        // success.
                        if (result != null) {
                            Log.v(TAG, "Camera list retrieved successfully");
                            // Only success unregisters this object from the receiver. After a
                            // failure it stays registered, so a later networkAvailable call
                            // fetches again.
                            networkStateReceiver.removeListener(CameraListWSAsyncTask.this);
                            cameraListListener.onCameraListRetrievedSuccessfully(result);
                        } else {
                            Log.v(TAG, "Camera list couldn't be retrieved");
                            cameraListListener.onCameraListRetrievedFailure(R.string.camera_list_null);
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
        // Each availability notice starts a new fetch with the stored listener.
        fetchCameraList(cameraListListener);
    }

    @Override
    public void networkUnavailable() {
        // Reports the no-network string resource as a failure. Nothing is fetched, and this object
        // stays registered with the receiver.
        cameraListListener.onCameraListRetrievedFailure(R.string.no_network_connection);
    }
}
