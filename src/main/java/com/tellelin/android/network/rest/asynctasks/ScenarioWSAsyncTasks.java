/*
 * Activates and deactivates scenarios and lists the activatable ones through the server's
 * scenarios API. Every method follows one pattern: build the URL, run an AuthState action through
 * performActionWithFreshTokens, log out on authorization errors other than network errors, else
 * run an AsyncTask that sends a GET through VPRestClient.callRestWS and reports to the listener on
 * the UI thread. A null parse result means failure. Activate and deactivate both report the state
 * the server returns rather than the state asked for, and pass the caller's preference key back so
 * it can match the answer to its own setting. Unlike record and profile loading, none of these
 * requests waits on network state.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.data.ScenarioTO;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.parsers.CustomerWSParsers;
import com.tellelin.android.network.rest.parsers.ErrorParsers;
import com.tellelin.android.network.rest.parsers.ScenarioWSParsers;
import com.tellelin.android.network.rest.responses.listeners.GetActivableScenariosWSListener;
import com.tellelin.android.network.rest.responses.listeners.ToggleScenarioWSListener;

import java.io.IOException;
import java.util.List;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

public class ScenarioWSAsyncTasks extends BaseWSAsyncTasks {

    private static final String TAG = ScenarioWSAsyncTasks.class.getSimpleName();

    public ScenarioWSAsyncTasks(Context ctx) {
        super(ctx);
    }

    /**
     * Sends a GET, with no body, to the scenario's activate path; for id 42 the URL ends in
     * /scenarios/42/activate, the id filled in by String.format.
     */
    public void activateScenario(final long scenarioId, final String scenarioPrefKey, final ToggleScenarioWSListener
            callbackTarget) {
        Log.v(TAG, "activateScenario with id : " + scenarioId);

        final String urlToActivateScenario =
                String.format(restClientManager.getServerURL()
                        + "/vms-portal/vms-api/v1/scenarios/%s/activate", scenarioId);
        Log.v(TAG, "url to activate scenario : " + urlToActivateScenario);


        final HttpUrl url = HttpUrl.parse(urlToActivateScenario);

        AuthState.AuthStateAction authStateAction = new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException
                    userManagerException) {
                // A network error from the token refresh still goes ahead with the request; any
                // other authorization error ends the session and no listener callback fires.
                if (userManagerException != null && userManagerException.code != AuthorizationException
                        .GeneralErrors.NETWORK_ERROR.code) {
                    userManager.logout();
                } else {
                    final String authHeaderValue = "Bearer " + accessToken;
                    AsyncTask<Void, Void, ScenarioTO> task = new AsyncTask<Void, Void, ScenarioTO>() {

                        @Override
                        protected ScenarioTO doInBackground(Void... params) {
                            // Runs on a background thread; server errors are passed to
                            // ErrorParsers as JSON and I/O errors are logged, both ending in the
                            // null return.
                            try {
                                String jsonData = VPRestClient.callRestWS(url, authHeaderValue);

                                // The response is parsed as the scenario's state after the call,
                                // read by onPostExecute.
                                return ScenarioWSParsers.parseScenarioTOResponse(jsonData);
                            } catch (VPRestCallException e) {
                                Log.e(TAG, "Error data will be parsed", e);
                                ErrorParsers.parseError(e.getJsonData());
                            } catch (IOException e) {
                                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(ScenarioTO scenarioTO) {
                            super.onPostExecute(scenarioTO);

                            if (scenarioTO != null) {
                                Log.v(TAG, "Activate scenarios successfully");
                                // Branches on the returned active flag, so the listener learns the
                                // server's real state: if the activation response comes back
                                // inactive, the deactivated callback fires instead.
                                if (scenarioTO.isActive()) {
                                    callbackTarget.onScenariosActivedSuccessfully(scenarioPrefKey);
                                } else {
                                    callbackTarget.onScenariosDeactivedSuccessfully(scenarioPrefKey);
                                }
                            } else {
                                Log.v(TAG, "Couldn't activate scenarios");
                                // Failure is reported with the preference key so the caller can
                                // revert that setting.
                                callbackTarget.onActivateFailure(scenarioPrefKey);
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
     * Mirror of activateScenario against the deactivate path; only the URL, log text and failure
     * callback differ.
     */
    public void deactivateScenario(final long scenarioId, final String scenarioPrefKey, final ToggleScenarioWSListener
            callbackTarget) {
        Log.v(TAG, "deactivateScenario with id : " + scenarioId);

        final String urlToDeactivateScenario =
                String.format(restClientManager.getServerURL()
                        + "/vms-portal/vms-api/v1/scenarios/%s/deactivate", scenarioId);
        Log.v(TAG, "url to deactivate scenario : " + urlToDeactivateScenario);


        final HttpUrl url = HttpUrl.parse(urlToDeactivateScenario);

        AuthState.AuthStateAction authStateAction = new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException
                    userManagerException) {
                if (userManagerException != null && userManagerException.code != AuthorizationException
                        .GeneralErrors.NETWORK_ERROR.code) {
                    userManager.logout();
                } else {
                    final String authHeaderValue = "Bearer " + accessToken;
                    AsyncTask<Void, Void, ScenarioTO> task = new AsyncTask<Void, Void, ScenarioTO>() {

                        @Override
                        protected ScenarioTO doInBackground(Void... params) {
                            try {
                                String jsonData = VPRestClient.callRestWS(url, authHeaderValue);

                                return ScenarioWSParsers.parseScenarioTOResponse(jsonData);
                            } catch (VPRestCallException e) {
                                Log.e(TAG, "Error data will be parsed", e);
                                ErrorParsers.parseError(e.getJsonData());
                            } catch (IOException e) {
                                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(ScenarioTO scenarioTO) {
                            super.onPostExecute(scenarioTO);

                            if (scenarioTO != null) {
                                Log.v(TAG, "Deactivate scenarios successfully");
                                // Same rule as activation: the callback follows the server's
                                // returned state, not the action requested.
                                if (scenarioTO.isActive()) {
                                    callbackTarget.onScenariosActivedSuccessfully(scenarioPrefKey);
                                } else {
                                    callbackTarget.onScenariosDeactivedSuccessfully(scenarioPrefKey);
                                }
                            } else {
                                Log.v(TAG, "Couldn't deactivate scenarios");
                                // Uses the deactivation-specific failure callback, unlike
                                // activateScenario.
                                callbackTarget.onDeactivateFailure(scenarioPrefKey);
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
     * Fetches the scenarios the user may switch, from the activables endpoint.
     */
    public void getActivableScenarios(final GetActivableScenariosWSListener callbackTarget) {
        Log.v(TAG, "getActivableScenarios");

        final String uri =
                restClientManager.getServerURL()
                        + "/vms-portal/vms-api/v1/scenarios/activables";
        Log.v(TAG, "url for getting activable scenarios : " + uri);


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
                    AsyncTask<Void, Void, List<ScenarioTO>> task = new AsyncTask<Void, Void, List<ScenarioTO>>() {

                        @Override
                        protected List<ScenarioTO> doInBackground(Void... params) {
                            try {
                                String jsonData = VPRestClient.callRestWS(url, authHeaderValue);

                                // This response is parsed by CustomerWSParsers rather than
                                // ScenarioWSParsers.
                                return CustomerWSParsers.parseGetActivableScenariosResponse(jsonData);
                            } catch (VPRestCallException e) {
                                Log.e(TAG, "Error data will be parsed", e);
                                ErrorParsers.parseError(e.getJsonData());
                            } catch (IOException e) {
                                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(List<ScenarioTO> scenarioTOs) {
                            super.onPostExecute(scenarioTOs);

                            // Any non-null list, even an empty one, counts as success; only null
                            // reaches the failure callback.
                            if (scenarioTOs != null) {
                                Log.v(TAG, "Get activable scenarios successfully");
                                callbackTarget.onGetActivableScenariosSuccesfully(scenarioTOs);
                            } else {
                                Log.v(TAG, "Activable scenarios couldn't be retrieved");
                                callbackTarget.onGetActivableScenariosFailure();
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
}
