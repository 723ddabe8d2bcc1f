/*
 * Drives the alarm-zone endpoints. Each public method builds a URL from the server address, waits
 * for fresh tokens from the base class, then starts an AsyncTask. The task's background step makes
 * a blocking VPRestClient call and parses the reply, and its main-thread step hands the result to
 * the AlarmZoneListener. An authorization error other than a network error logs the user out and
 * starts nothing, while a network error still lets the request go out. Failures inside a task are
 * only logged, and started tasks go into the shared set so cancelTasks can stop them.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.data.AlarmZoneTO;
import com.tellelin.android.data.AlarmZonesSiteTO;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.home.alarm.AlarmZoneListener;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.parsers.AlarmZonesWSParsers;
import com.tellelin.android.network.rest.parsers.ErrorParsers;

import java.io.IOException;
import java.util.List;

import net.openid.appauth.AuthorizationException;

public class AlarmZonesWSAsyncTasks extends BaseWSAsyncTasks {
    private static final String TAG = AlarmZonesWSAsyncTasks.class.getSimpleName();

    public AlarmZonesWSAsyncTasks(Context context) {
        super(context);
    }

    public void getZones(long siteId, AlarmZoneListener callbackTarget) {
        Log.v(TAG, "getAlarmZones");
        String server = restClientManager.getServerURL();
        // The site id fills the query; for example, siteId 42 gives
        // ...search-with-schedule-state?customerSiteId=42.
        String url = String.format(server + "/vms-portal/vms-api/v1/admin/alarmzones/search-with-schedule-state?customerSiteId=%s", siteId);
        Log.v(TAG, "url for getting alarm zones : " + url);
        // The callback may run later, after a token refresh, so the URL is fixed before it.
        performActionWithFreshTokens((accessToken, idToken, ex) -> {
            // Example: a null ex proceeds, an ex equal to the network error proceeds, and any
            // other error logs out without creating a task.
            if (ex != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                userManager.logout();
            } else {
                String bearerAuth = "Bearer " + accessToken;
                AsyncTask<Void, Void, List<AlarmZoneTO>> task = new AlarmZonesAsyncTask(url, bearerAuth, callbackTarget);
                task.execute();
                // Registered after execute so that cancelTasks can cancel it while it runs.
                tasks.add(task);
            }
        });
    }

    public void armZone(long zoneId, AlarmZoneListener callbackTarget) {
        Log.v(TAG, "armAlarmZone");
        // For example, zoneId 7 gives .../alarmzones/7/arm; disarm and on-schedule differ only in
        // the last segment.
        String url = String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/v1/admin/alarmzones/%s/arm", zoneId);
        Log.v(TAG, "url for arming alarm zone : " + url);
        setupZone(url, callbackTarget);
    }

    public void disarmZone(long zoneId, AlarmZoneListener callbackTarget) {
        Log.v(TAG, "disarmAlarmZone");
        String url = String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/v1/admin/alarmzones/%s/disarm", zoneId);
        Log.v(TAG, "url for disarming alarm zone : " + url);
        setupZone(url, callbackTarget);
    }

    public void scheduleZone(long zoneId, AlarmZoneListener callbackTarget) {
        Log.v(TAG, "scheduleAlarmZone");
        String url = String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/v1/admin/alarmzones/%s/on-schedule", zoneId);
        Log.v(TAG, "url for scheduling alarm zone : " + url);
        setupZone(url, callbackTarget);
    }

    public void getSites(long customerId, AlarmZoneListener callbackTarget) {
        Log.v(TAG, "getSites");
        // The id passed in fills the path segment after sites/; for example, 3 gives
        // .../sites/3/alarmzones.
        String url = String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/v1/sites/%s/alarmzones", customerId);
        Log.v(TAG, "url for getting sites : " + url);
        performActionWithFreshTokens((accessToken, idToken, ex) -> {
            if (ex != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                userManager.logout();
            } else {
                String bearerAuth = "Bearer " + accessToken;
                AsyncTask<Void, Void, List<AlarmZonesSiteTO>> task = new AlarmZonesSitesAsyncTask(url, bearerAuth, callbackTarget);
                task.execute();
                tasks.add(task);
            }
        });
    }

    /**
     * Shared by arm, disarm and schedule: all three send a PUT with an empty body and expect one
     * updated zone back.
     */
    private void setupZone(String url, AlarmZoneListener callbackTarget) {
        performActionWithFreshTokens((accessToken, idToken, ex) -> {
            if (ex != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                userManager.logout();
            } else {
                String bearerAuth = "Bearer " + accessToken;
                AsyncTask<Void, Void, AlarmZoneTO> task = new AlarmZoneActionAsyncTask(url, bearerAuth, callbackTarget);
                task.execute();
                tasks.add(task);
            }
        });
    }

    /**
     * Static, so tasks keep no reference to the outer object; each holds the URL and the
     * Authorization value it was created with.
     */
    private static abstract class AlarmZonesBaseAsyncTask<T> extends AsyncTask<Void, Void, T> {
        protected final String url;
        protected final String bearerAuth;

        public AlarmZonesBaseAsyncTask(String url, String bearerAuth) {
            this.url = url;
            this.bearerAuth = bearerAuth;
        }
    }

    /**
     * Searches the zones of one site and reports them through handleGetZones.
     */
    private static class AlarmZonesAsyncTask extends AlarmZonesBaseAsyncTask<List<AlarmZoneTO>> {

        private final AlarmZoneListener callbackTarget;

        public AlarmZonesAsyncTask(String url, String bearerAuth, AlarmZoneListener callbackTarget) {
            super(url, bearerAuth);
            this.callbackTarget = callbackTarget;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread before the request, so the progress bar shows
            // while the request is in flight.
            callbackTarget.showHideProgressBar(true);
        }

        @Override
        protected List<AlarmZoneTO> doInBackground(Void... voids) {
            try {
                // The search endpoint is called by POST with an empty JSON body rather than by
                // GET.
                String responseFromServer = VPRestClient.callPostRestWS(HttpUrl.parse(this.url),"", this.bearerAuth);

                return AlarmZonesWSParsers.parseGetZonesResponse(responseFromServer);
            } catch (VPRestCallException vpRestCallException) {
                Log.e(TAG, "Error data will be parsed", vpRestCallException);
                // The error body goes to ErrorParsers, and the task then falls through to return
                // null.
                ErrorParsers.parseError(vpRestCallException.getJsonData());
            } catch (IOException e) {
                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
            }
            // Reached after either failure; onPostExecute treats null as nothing to report.
            return null;
        }

        @Override
        protected void onPostExecute(List<AlarmZoneTO> alarmZones) {
            super.onPostExecute(alarmZones);
            // Hidden on both outcomes; the listener gets zones only when parsing produced a
            // non-null list.
            callbackTarget.showHideProgressBar(false);
            if (alarmZones != null) {
                Log.v(TAG, "Get alarm zones successful");
                callbackTarget.handleGetZones(alarmZones);
            } else {
                Log.v(TAG, "Alarm zones couldn't be retrieved");
            }
        }
    }

    /**
     * Fetches sites together with their alarm zones and reports them through handleGetSites.
     */
    private static class AlarmZonesSitesAsyncTask extends AlarmZonesBaseAsyncTask<List<AlarmZonesSiteTO>> {

        private final AlarmZoneListener callbackTarget;

        public AlarmZonesSitesAsyncTask(String url, String bearerAuth, AlarmZoneListener callbackTarget) {
            super(url, bearerAuth);
            this.callbackTarget = callbackTarget;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            callbackTarget.showHideProgressBar(true);
        }

        @Override
        protected List<AlarmZonesSiteTO> doInBackground(Void... voids) {
            try {
                // Unlike the zone search, the site list is fetched with GET.
                String responseFromServer = VPRestClient.callRestWS(HttpUrl.parse(this.url), this.bearerAuth);
                return AlarmZonesWSParsers.parseGetSitesResponse(responseFromServer);
            } catch (VPRestCallException vpRestCallException) {
                Log.e(TAG, "Error data will be parsed", vpRestCallException);
                ErrorParsers.parseError(vpRestCallException.getJsonData());
            } catch (IOException e) {
                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<AlarmZonesSiteTO> alarmZoneSites) {
            super.onPostExecute(alarmZoneSites);
            // Same pattern as the zone search: the progress bar is hidden first, and the listener
            // is called only on a non-null result.
            callbackTarget.showHideProgressBar(false);
            if (alarmZoneSites != null) {
                Log.v(TAG, "Get sites with alarm zones successful");
                callbackTarget.handleGetSites(alarmZoneSites);
            } else {
                Log.v(TAG, "Alarm zone sites couldn't be retrieved");
            }
        }
    }

    /**
     * Runs one state change (arm, disarm or schedule) and reports the zone through
     * handleZoneStateChanged.
     */
    private static class AlarmZoneActionAsyncTask extends AlarmZonesBaseAsyncTask<AlarmZoneTO> {

        private final AlarmZoneListener callbackTarget;

        public AlarmZoneActionAsyncTask(String url, String bearerAuth, AlarmZoneListener callbackTarget) {
            super(url, bearerAuth);
            this.callbackTarget = callbackTarget;
        }

        @Override
        protected AlarmZoneTO doInBackground(Void... voids) {
            try {
                // callPutRestWS turns the null content into an empty body.
                String responseFromServer = VPRestClient.callPutRestWS(HttpUrl.parse(this.url),null, this.bearerAuth);
                return AlarmZonesWSParsers.parseAlarmZoneResponse(responseFromServer);
            } catch (VPRestCallException vpRestCallException) {
                Log.e(TAG, "Error data will be parsed", vpRestCallException);
                ErrorParsers.parseError(vpRestCallException.getJsonData());
            } catch (IOException e) {
                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(AlarmZoneTO alarmZone) {
            super.onPostExecute(alarmZone);
            if (alarmZone != null) {
                Log.v(TAG, "Alarm zone armed successfully");
                callbackTarget.handleZoneStateChanged(alarmZone);
            } else {
                Log.v(TAG, "Alarm zone couldn't be armed");
            }
        }
    }
}
