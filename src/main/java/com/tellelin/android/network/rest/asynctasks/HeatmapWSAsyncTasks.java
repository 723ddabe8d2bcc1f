/*
 * Fetches the heatmap intervals of one camera from the server and hands them to a
 * GetHeatmapIntervalsWSListener. getIntervals builds the endpoint URL and asks the inherited
 * performActionWithFreshTokens for an access token. In that callback it starts an AsyncTask whose
 * background step calls the REST client and parses the reply into a HeatmapIntervalsTO.
 * onPostExecute then reports on the main thread: a non-null result goes to the success callback,
 * and each caught error, having produced null, goes to the failure callback.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.data.HeatmapIntervalsTO;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.parsers.ErrorParsers;
import com.tellelin.android.network.rest.parsers.HeatmapWSParsers;
import com.tellelin.android.network.rest.responses.listeners.GetHeatmapIntervalsWSListener;

import java.io.IOException;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

public class HeatmapWSAsyncTasks extends BaseWSAsyncTasks
{
    private static final String TAG = "HeatmapWSAsyncTasks";

    public HeatmapWSAsyncTasks(Context context)
    {
        super(context);
    }

    /**
     * Returns at once; the listener is called later from onPostExecute, or not at all when the
     * token step logs the user out.
     */
    public void getIntervals(long cameraId, final GetHeatmapIntervalsWSListener callbackTarget)
    {
        Log.v(TAG, "getIntervals");
        // %s renders the long id in decimal, so camera 42 yields the server URL followed by
        // /vms-portal/vms-api/app/v1/heatmap/intervals/42.
        String url = String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/app/v1/heatmap/intervals/%s",
                cameraId);
        Log.v(TAG, "url for getting intervals : " + url);
        // Parsed once here and captured as a final value by the anonymous classes below.
        final HttpUrl httpUrl = HttpUrl.parse(url);

        performActionWithFreshTokens(new AuthState.AuthStateAction()
        {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex)
            {
                // Only an authorization error other than a network error logs the user out; with
                // no error, or with a network error, the request still goes ahead.
                if (ex != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code)
                {
                    userManager.logout();
                }
                else
                {
                    final String bearerAuth = "Bearer " + accessToken;
                    AsyncTask<Void, Void, HeatmapIntervalsTO> getIntervalsTask = new AsyncTask<Void, Void, HeatmapIntervalsTO>()
                    {
                        @Override
                        protected HeatmapIntervalsTO doInBackground(Void... params)
                        {
                            try
                            {
                                // The HTTP call and the parsing run here, on the AsyncTask
                                // background thread, off the main thread.
                                String responseData = VPRestClient.callRestWS(httpUrl, bearerAuth);

                                HeatmapIntervalsTO heatmapIntervalsTO = HeatmapWSParsers.parseHeatmapIntervalsTOResponse(responseData);
                                return heatmapIntervalsTO;
                            }
                            catch (VPRestCallException e)
                            {
                                // The server's error body is handed to ErrorParsers, but the task
                                // still falls through to return null, so the listener sees a
                                // failure.
                                Log.e(TAG, "Error data will be parsed", e);
                                ErrorParsers.parseError(e.getJsonData());
                            }
                            catch (IOException e)
                            {
                                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(HeatmapIntervalsTO heatmapIntervalsTO)
                        {
                            super.onPostExecute(heatmapIntervalsTO);

                            if (heatmapIntervalsTO != null)
                            {
                                Log.v(TAG, "Get heatmap intervals successfully");
                                callbackTarget.onGetHeatmapIntervalsSuccesfully(heatmapIntervalsTO);
                            }
                            else
                            {
                                Log.v(TAG, "Heatmap intervals couldn't be retrieved");
                                callbackTarget.onGetHeatmapIntervalsFailure();
                            }
                        }

                    };
                    // The task is started first and then recorded in the inherited tasks
                    // collection.
                    getIntervalsTask.execute();
                    tasks.add(getIntervalsTask);
                }
            }
        });
    }
}
