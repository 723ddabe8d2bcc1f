/*
 * Loads the signed-in user's profile once the network is available, saves it on the device and
 * notifies a UserChangedListener. getCurrentUser stores the listener and registers with the shared
 * NetworkStateReceiver, and networkAvailable then calls loadUser. loadUser gets a fresh token,
 * logs out on non-network authorization errors, and otherwise fetches the current-user endpoint in
 * an AsyncTask. A successful load unregisters the receiver listener and saves the user; a failure
 * leaves it registered, so a later networkAvailable call loads again.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.R;
import com.tellelin.android.VPApplication;
import com.tellelin.android.data.UserDTO;
import com.tellelin.android.data.UserTO;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.login.UserChangedListener;
import com.tellelin.android.network.NetworkStateReceiver;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.parsers.ErrorParsers;
import com.tellelin.android.network.rest.parsers.UserWSParsers;

import java.io.IOException;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

public class UserProfileWSAsyncTasks extends BaseWSAsyncTasks implements NetworkStateReceiver
        .NetworkStateReceiverListener {

    private static final String TAG = UserProfileWSAsyncTasks.class.getSimpleName();

    /**
     * Application-wide receiver taken from VPApplication; the application context must be a
     * VPApplication or the cast throws.
     */
    private final NetworkStateReceiver networkStateReceiver;

    /**
     * Listener set by getCurrentUser before registering, then read by both network callbacks.
     */
    private UserChangedListener userChangeListener;

    public UserProfileWSAsyncTasks(Context ctx) {
        super(ctx);
        networkStateReceiver = ((VPApplication) ctx.getApplicationContext()).getNetworkStateReceiver();
    }

    /**
     * The parameter shadows the field of the same name; networkAvailable passes the field in.
     */
    private void loadUser(final UserChangedListener userChangeListener) {
        Log.v(TAG, "getCurrentUser");

        final String uri =
                restClientManager.getServerURL()
                        + "/vms-portal/vms-api/v1/userprofile/current-user";
        Log.v(TAG, "url for getting current user : " + uri);
        final HttpUrl url = HttpUrl.parse(uri);

        // HttpUrl.parse returns null when the built string isn't a valid http or https URL; this
        // is reported at once, without asking for a token.
        if (url == null) {
            userChangeListener.onUserInfoUnavailable(R.string.no_currentuser);
            return;
        }

        AuthState.AuthStateAction authStateAction = new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException
                    userManagerException) {
                if (userManagerException != null && userManagerException.code != AuthorizationException
                        .GeneralErrors.NETWORK_ERROR.code) {
                    userManager.logout();
                } else {
                    final String authHeaderValue = "Bearer " + accessToken;
                    AsyncTask<Void, Void, UserTO> task = new AsyncTask<Void, Void, UserTO>() {

                        @Override
                        protected UserTO doInBackground(Void... params) {
                            try {
                                String jsonData = VPRestClient.callRestWS(url, authHeaderValue);

                                return UserWSParsers.parseUserTOResponse(jsonData);
                            } catch (VPRestCallException e) {
                                Log.e(TAG, "Error data will be parsed", e);
                                ErrorParsers.parseError(e.getJsonData());
                            } catch (IOException e) {
                                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(UserTO userTO) {
                            super.onPostExecute(userTO);

                            // With no listener, nothing is saved or unregistered and the result is
                            // dropped.
                            if (userChangeListener != null) {
                                if (userTO != null) {
                                    // The user is saved before onUserInfoUpdated is called, so the
                                    // listener is told only after the save call has run.
                                    networkStateReceiver.removeListener(UserProfileWSAsyncTasks.this);
                                    userManager.saveUserFromBackendOnDevice(new UserDTO(userTO));
                                    userChangeListener.onUserInfoUpdated();
                                } else {
                                    userChangeListener.onUserInfoUnavailable(R.string.no_currentuser);
                                }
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

    public void getCurrentUser(final UserChangedListener userChangeListener) {
        this.userChangeListener = userChangeListener;
        networkStateReceiver.addListener(this);
    }

    @Override
    public void networkAvailable() {
        loadUser(userChangeListener);
    }

    @Override
    public void networkUnavailable() {
        // Reports no connection; the listener stays registered, so a later networkAvailable call
        // loads the user again.
        userChangeListener.onUserInfoUnavailable(R.string.no_network_connection);
    }
}
