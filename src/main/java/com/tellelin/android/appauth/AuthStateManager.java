package com.tellelin.android.appauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/**
 * Keeps the AppAuth state of the signed-in user, saved as JSON in its own preferences file, and
 * the push notification that opened the app until the sign-in is done.
 */
public class AuthStateManager {
    private static final String TAG = AuthStateManager.class.getSimpleName();
    private static final String STORE_NAME = "AuthState";
    private static final String KEY_STATE = "state";

    private static AuthStateManager instance;

    private final SharedPreferences prefs;
    private AuthState current;
    private Bundle pushNotificationBundle;
    private String pushNotificationIntentAction;

    private AuthStateManager(Context context) {
        prefs = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AuthStateManager getInstance(Context context) {
        if (instance == null) {
            instance = new AuthStateManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized AuthState getCurrent() {
        if (current == null) {
            current = new AuthState();
            String json = prefs.getString(KEY_STATE, null);
            if (json != null) {
                try {
                    current = AuthState.jsonDeserialize(json);
                } catch (JSONException e) {
                    Log.w(TAG, "Failed to read the stored auth state", e);
                }
            }
        }
        return current;
    }

    public synchronized AuthState replace(AuthState state) {
        prefs.edit().putString(KEY_STATE, state.jsonSerializeString()).apply();
        current = state;
        return state;
    }

    public synchronized AuthState updateAfterAuthorization(AuthorizationResponse response, AuthorizationException ex) {
        AuthState state = getCurrent();
        state.update(response, ex);
        return replace(state);
    }

    public synchronized AuthState updateAfterTokenResponse(TokenResponse response, AuthorizationException ex) {
        AuthState state = getCurrent();
        state.update(response, ex);
        return replace(state);
    }

    public Bundle getPushNotificationBundle() {
        return pushNotificationBundle;
    }

    public void setPushNotificationBundle(Bundle pushNotificationBundle) {
        this.pushNotificationBundle = pushNotificationBundle;
    }

    public String getPushNotificationIntentAction() {
        return pushNotificationIntentAction;
    }

    public void setPushNotificationIntentAction(String pushNotificationIntentAction) {
        this.pushNotificationIntentAction = pushNotificationIntentAction;
    }
}
