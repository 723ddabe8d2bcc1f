/*
 * A base for the web-service task classes: it holds the shared RestClientManager and UserManager,
 * tracks the AsyncTasks each instance starts, and gates requests on fresh tokens.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.rest.RestClientManager;

import java.util.HashSet;
import java.util.Set;

import net.openid.appauth.AuthState;

public class BaseWSAsyncTasks {
    protected final RestClientManager restClientManager;
    protected final UserManager userManager;
    protected final Set<AsyncTask<?, ?, ?>> tasks;

    public BaseWSAsyncTasks(Context mContext) {
        this.restClientManager = RestClientManager.getInstance(mContext);
        this.userManager = UserManager.getInstance(mContext);
        this.tasks = new HashSet<>();
    }

    public void cancelTasks() {
        if (this.tasks != null) {
            for (AsyncTask task : this.tasks) {
                // Passing true lets a running background step be interrupted; a cancelled
                // AsyncTask skips onPostExecute.
                task.cancel(true);
            }
            this.tasks.clear();
        }
    }

    protected void performActionWithFreshTokens(@NonNull AuthState.AuthStateAction action) {
        AuthState authState = this.userManager.checkAndRetrieveAuthState();
        // Without an auth state the action never runs, so no request is made and no listener is
        // called.
        if (authState == null) return;
        // AppAuth refreshes the tokens first if needed, then calls the action.
        authState.performActionWithFreshTokens(this.userManager.getAuthService(), action);
    }

}
