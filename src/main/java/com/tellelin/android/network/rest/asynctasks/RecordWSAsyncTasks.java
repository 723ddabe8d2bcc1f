/*
 * Fetches the record list, playback chunk lists and playback stream URLs from the server's records
 * API. Each fetch builds an OkHttp URL and hands an AuthState action to
 * performActionWithFreshTokens. That action logs the user out on any authorization error other
 * than a network error. Otherwise it starts an AsyncTask that calls VPRestClient off the main
 * thread, parses the JSON and reports to the listener on the UI thread, with a null result meaning
 * failure. Record list fetching waits on network state: getRecords stores the organization ids and
 * listener and registers with the shared NetworkStateReceiver, and networkAvailable then runs the
 * fetch.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.R;
import com.tellelin.android.VPApplication;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.PlayBackChunkTO;
import com.tellelin.android.data.RecordChunksTO;
import com.tellelin.android.data.RecordTO;
import com.tellelin.android.data.RecordUrlTO;
import com.tellelin.android.data.enums.CameraURLType;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.home.GetRecordListListener;
import com.tellelin.android.network.NetworkStateReceiver;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.input.RecordRecordChunks;
import com.tellelin.android.network.rest.input.RecordUrl;
import com.tellelin.android.network.rest.parsers.ErrorParsers;
import com.tellelin.android.network.rest.parsers.JsonDateSerializer;
import com.tellelin.android.network.rest.parsers.RecordWSParsers;
import com.tellelin.android.network.rest.responses.listeners.GetRecordChunksListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

public class RecordWSAsyncTasks extends BaseWSAsyncTasks implements NetworkStateReceiver
        .NetworkStateReceiverListener {

    /**
     * Query parameter name, appended once per organization id so several ids become repeated
     * parameters.
     */
    public static final String ORGANIZATION_ID = "organizationId";

    private static final String TAG = RecordWSAsyncTasks.class.getSimpleName();

    /**
     * Organization ids from the latest getRecords call, read later by networkAvailable; cleared on
     * every getRecords call so ids never pile up across requests, and an empty list means no
     * filter.
     */
    private final ArrayList<Long> orgIds = new ArrayList<>();

    /**
     * Application-wide receiver taken from VPApplication; this object registers itself on it from
     * getRecords and unregisters after a successful fetch.
     */
    private final NetworkStateReceiver networkStateReceiver;

    /**
     * Listener stored by getRecords and used by both network callbacks; it is set before
     * addListener so those callbacks find it.
     */
    private GetRecordListListener recordListListener;

    /**
     * The application context must be a VPApplication, otherwise the cast throws
     * ClassCastException.
     */
    public RecordWSAsyncTasks(Context ctx) {
        super(ctx);
        networkStateReceiver =
                ((VPApplication) ctx.getApplicationContext()).getNetworkStateReceiver();
    }

    /**
     * Builds the URL synchronously, so later changes to the shared orgIds list don't alter a
     * request already started; for ids [3, 7] the query becomes
     * ?organizationId=3&organizationId=7, and a null or empty list adds no parameters.
     */
    private void fetchRecords(final List<Long> organizationsIds, final GetRecordListListener
            callbackTarget) {
        Log.v(TAG, "getRecords");

        String tmpUrl =
                restClientManager.getServerURL()
                        + "/vms-portal/vms-api/v1/records/";

        Uri.Builder builder = Uri.parse(tmpUrl).buildUpon();
        if (organizationsIds != null) {
            for (Long organizationId : organizationsIds) {
                builder.appendQueryParameter(ORGANIZATION_ID, String.valueOf(organizationId));
            }
        }

        String uri = builder.build().toString();
        Log.v(TAG, "url for getting records : " + uri);
        final HttpUrl url = HttpUrl.parse(uri);

        // Runs once performActionWithFreshTokens supplies a token or an authorization error.
        AuthState.AuthStateAction authStateAction = new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException
                    userManagerException) {

                // Only non-network authorization errors end the session; a network error falls
                // through to the request, so the caller still gets either a success or an error
                // callback.
                if (userManagerException != null && userManagerException.code != AuthorizationException
                        .GeneralErrors.NETWORK_ERROR.code) {
                    userManager.logout();
                } else {
                    final String authHeaderValue = "Bearer " + accessToken;
                    AsyncTask<Void, Void, List<RecordTO>> task = new AsyncTask<Void, Void, List<RecordTO>>() {

                        @Override
                        protected List<RecordTO> doInBackground(Void... params) {
                            try {
                                String jsonData = VPRestClient.callRestWS(url, authHeaderValue);

                                return RecordWSParsers.parseRecordTOs(jsonData);
                            } catch (VPRestCallException e) {
                                Log.e(TAG, "Error data will be parsed", e);
                                ErrorParsers.parseError(e.getJsonData());
                            } catch (IOException e) {
                                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                            }

                            // Null is the single failure signal that onPostExecute checks.
                            return null;
                        }

                        @Override
                        protected void onPostExecute(List<RecordTO> recordTOList) {
                            super.onPostExecute(recordTOList);

                            if (recordTOList != null) {
                                Log.v(TAG, "Records retrieved successfully");
                                // Unregisters only on success, so further network-available events
                                // stop refetching; after a failure the listener stays registered
                                // and a later networkAvailable call fetches again.
                                networkStateReceiver.removeListener(RecordWSAsyncTasks.this);
                                callbackTarget.handleRecordsList(recordTOList);
                            } else {
                                Log.v(TAG, "Records couldn't be retrieved");
                                callbackTarget.handleRecordsListError(R.string.record_list_null);
                            }
                        }
                    };

                    // The started task is also added to the inherited tasks collection.
                    task.execute();
                    tasks.add(task);
                }
            }

        };

        performActionWithFreshTokens(authStateAction);
    }

    /**
     * Posts to the records endpoint with a JSON body holding the record id, the requested URL
     * types and the communication type; unlike the record list, this request doesn't wait on
     * network state.
     */
    public void getPlayBackRecordChunks(final long recordId, final List<CameraURLType> chunkTypes,
                                        final Csts.CommunicationType communicationType, final GetRecordChunksListener
                                                callbackTarget) {
        Log.v(TAG, "getPlayBackRecordChunks");

        final String uri =
                restClientManager.getServerURL()
                        + "/vms-portal/vms-api/v1/records/";
        Log.v(TAG, "url for getting PlayBackRecordChunks : " + uri);
        final HttpUrl url = HttpUrl.parse(uri);

        AuthState.AuthStateAction authStateAction = new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException
                    userManagerException) {

                if (userManagerException != null && userManagerException.code != AuthorizationException
                        .GeneralErrors.NETWORK_ERROR.code) {
                    userManager.logout();
                } else {
                    final String authHeaderValue = "Bearer " + accessToken;
                    AsyncTask<Void, Void, RecordChunksTO> task = new AsyncTask<Void, Void, RecordChunksTO>() {

                        @Override
                        protected RecordChunksTO doInBackground(Void... params) {
                            try {
                                RecordRecordChunks recordRecordChunks = new RecordRecordChunks();
                                recordRecordChunks.setRecordId(recordId);
                                recordRecordChunks.setUrlTypes(chunkTypes);
                                recordRecordChunks.setComType(communicationType);

                                // Plain Gson with no custom adapters serializes the request body
                                // here.
                                Gson gson = new Gson();
                                String jsonPost = gson.toJson(recordRecordChunks);
                                String jsonData = VPRestClient.callPostRestWS(url, jsonPost, authHeaderValue);

                                return RecordWSParsers.parseGetPlayBackRecordChunksResponse(jsonData);
                            } catch (VPRestCallException e) {
                                Log.e(TAG, "Error data will be parsed", e);
                                ErrorParsers.parseError(e.getJsonData());
                            } catch (IOException e) {
                                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(RecordChunksTO recordChunksTO) {
                            super.onPostExecute(recordChunksTO);

                            // A null result covers network, server and parse failures alike, all
                            // reported through one failure callback.
                            if (recordChunksTO != null) {
                                Log.v(TAG, "Record Chunks retrieved successfully");
                                callbackTarget.onRecordChunksRetrievedSuccessfully(recordChunksTO);
                            } else {
                                Log.v(TAG, "Record Chunks couldn't be retrieved");
                                callbackTarget.onRecordChunksRetrievedFailure();
                            }
                        }
                    };

                    task.execute();
                    tasks.add(task);
                }
            }

        };

        performActionWithFreshTokens(authStateAction);
    }

    /**
     * Posts to records/stream to get a playable URL for one chunk, sending the chunk's begin and
     * end dates and URL type with the record id and communication type.
     */
    public void getPlayBackRecordUrl(final long recordId, final PlayBackChunkTO chunk, final Csts.CommunicationType
            communicationType, final GetRecordChunksListener callbackTarget) {
        Log.v(TAG, "getPlayBackRecordUrl");

        final String uri =
                restClientManager.getServerURL()
                        + "/vms-portal/vms-api/v1/records/stream";
        Log.v(TAG, "url for getting getPlayBackRecordUrl : " + uri);
        final HttpUrl url = HttpUrl.parse(uri);

        AuthState.AuthStateAction authStateAction = new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException
                    userManagerException) {

                if (userManagerException != null && userManagerException.code != AuthorizationException
                        .GeneralErrors.NETWORK_ERROR.code) {
                    userManager.logout();
                } else {
                    final String authHeaderValue = "Bearer " + accessToken;
                    AsyncTask<Void, Void, RecordUrlTO> task = new AsyncTask<Void, Void, RecordUrlTO>() {

                        @Override
                        protected RecordUrlTO doInBackground(Void... params) {
                            try {

                                RecordUrl recordUrl = new RecordUrl();
                                recordUrl.setRecordId(recordId);
                                recordUrl.setBeginDate(chunk.getBeginDate());
                                recordUrl.setEndDate(chunk.getEndDate());
                                recordUrl.setUrlType(chunk.getUrlType());
                                recordUrl.setComType(communicationType);

                                // Registers JsonDateSerializer for Date so the chunk's begin and
                                // end dates are written in that serializer's format instead of
                                // Gson's default.
                                Gson gson = new GsonBuilder()
                                        .registerTypeAdapter(Date.class, new JsonDateSerializer())
                                        .create();
                                String jsonPost = gson.toJson(recordUrl);

                                String jsonData = VPRestClient.callPostRestWS(url, jsonPost, authHeaderValue);

                                return RecordWSParsers.parseRecordUrlTO(jsonData);
                            } catch (VPRestCallException e) {
                                Log.e(TAG, "Error data will be parsed", e);
                                ErrorParsers.parseError(e.getJsonData());
                            } catch (IOException e) {
                                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(RecordUrlTO recordUrlTO) {
                            super.onPostExecute(recordUrlTO);

                            // Uses the same listener interface as the chunk list but its
                            // URL-specific success and failure callbacks.
                            if (recordUrlTO != null) {
                                Log.v(TAG, "Record url retrieved successfully");
                                callbackTarget.onRecordChunksUrlRetrievedSuccessfully(recordUrlTO);
                            } else {
                                Log.v(TAG, "Record url couldn't be retrieved");
                                callbackTarget.onRecordChunksUrlRetrievedFailure();
                            }
                        }
                    };

                    task.execute();
                    tasks.add(task);
                }
            }

        };

        performActionWithFreshTokens(authStateAction);
    }

    /**
     * Stores the request instead of fetching; the fetch starts from networkAvailable.
     * organizationsIds must be non-null, since addAll(null) throws NullPointerException.
     */
    public void getRecords(final List<Long> organizationsIds, final GetRecordListListener callbackTarget) {
        recordListListener = callbackTarget;
        orgIds.clear();
        orgIds.addAll(organizationsIds);
        networkStateReceiver.addListener(this);
    }

    /**
     * Clears any ids kept from an earlier call, so the fetch runs without an organization filter.
     */
    public void getRecords(final GetRecordListListener callbackTarget) {
        recordListListener = callbackTarget;
        orgIds.clear();
        networkStateReceiver.addListener(this);
    }

    /**
     * Passes the shared field list itself; fetchRecords reads it only while building the URL.
     */
    @Override
    public void networkAvailable() {
        fetchRecords(orgIds, recordListListener);
    }

    /**
     * Reports a no-connection error; the listener stays registered, so a later networkAvailable
     * call still fetches.
     */
    @Override
    public void networkUnavailable() {
        recordListListener.handleRecordsListError(R.string.no_network_connection);
    }
}
