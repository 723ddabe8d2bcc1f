/*
 * A template for fetching real-time attendance data: subclasses supply the request URL for a site
 * and the parser for the reply, and getRealTimeData does the rest. It gets fresh tokens through
 * the base class, runs a GET on an AsyncTask, and reports either the parsed AttendanceInfo or a
 * failure to the listener on the main thread. Non-network authorization errors log the user out
 * instead.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.data.AttendanceInfo;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.parsers.ErrorParsers;
import com.tellelin.android.network.rest.responses.listeners.RealtimeAttendanceInfoWSListener;

import java.io.IOException;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

public abstract class BaseAttendanceWSAsyncTasks extends BaseWSAsyncTasks {

    /**
     * Taken from the runtime class, so log lines carry the concrete subclass name.
     */
    private final String tag = this.getClass().getSimpleName();

    public BaseAttendanceWSAsyncTasks(Context mContext) {
        super(mContext);
    }

    /**
     * Called on the background thread; returning null makes the listener get
     * onGetRealTimeDataFailure.
     */
    protected abstract AttendanceInfo parseResponse(String responseFromServer);

    /**
     * Receives the base URL from getServerURL, which is empty when the user is invalid.
     */
    protected abstract String getRequestUrl(String server, long siteId);

    public void getRealTimeData(long siteId, final RealtimeAttendanceInfoWSListener callbackTarget) {
        Log.v(this.tag, "getRealTimeData");
        String server = this.restClientManager.getServerURL();
        String url = this.getRequestUrl(server, siteId);
        Log.v(this.tag, "url for getting real time data : " + url);
        // Parsed once, before the tokens are fetched; the task reuses this value.
        final HttpUrl httpUrl = HttpUrl.parse(url);
        this.performActionWithFreshTokens(new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                // Same rule as the other task classes: only a network error or no error lets the
                // request proceed.
                if (ex != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    userManager.logout();
                } else {
                    final String bearerAuth = "Bearer " + accessToken;
                    AsyncTask<Void, Void, AttendanceInfo> task = new AsyncTask<Void, Void, AttendanceInfo>() {

                        @Override
                        protected AttendanceInfo doInBackground(Void... voids) {
                            try {
                                String responseFromServer = VPRestClient.callRestWS(httpUrl, bearerAuth);
                                return parseResponse(responseFromServer);
                            } catch (VPRestCallException vpRestCallException) {
                                Log.e(BaseAttendanceWSAsyncTasks.this.tag, "Error data will be parsed", vpRestCallException);
                                // After the error body is passed to ErrorParsers, the task falls
                                // through to null, so the listener gets the failure callback.
                                ErrorParsers.parseError(vpRestCallException.getJsonData());
                            } catch (IOException e) {
                                Log.e(BaseAttendanceWSAsyncTasks.this.tag, "Could not call the WS : " + e.getMessage(), e);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(AttendanceInfo realTimeData) {
                            super.onPostExecute(realTimeData);
                            // Unlike the alarm-zone tasks, a null result here does reach the
                            // listener, through the failure callback.
                            if (realTimeData != null) {
                                Log.v(tag, "Get real time data successfully");
                                callbackTarget.onGetRealTimeDataSuccessfully(realTimeData);
                            } else {
                                Log.v(tag, "Real time data couldn't be retrieved");
                                callbackTarget.onGetRealTimeDataFailure();
                            }
                        }
                    };
                    task.execute();
                    // Tracked so that cancelTasks can stop it.
                    tasks.add(task);
                }
            }
        });


    }
}
