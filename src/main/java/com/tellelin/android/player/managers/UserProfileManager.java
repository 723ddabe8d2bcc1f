/*
 * Holds one process-wide UserProfileManager, created on the first getInstance call. That call's
 * Context is stored and used to build a UserProfileWSAsyncTasks. Later calls return the same
 * instance and leave its context unchanged.
 */
package com.tellelin.android.player.managers;

import android.content.Context;

import com.tellelin.android.network.rest.asynctasks.UserProfileWSAsyncTasks;

public class UserProfileManager {

    // ======================================================
    // Constants
    // ======================================================

    private final static String TAG = "UserProfileManager";

    // ======================================================
    // Singleton
    // ======================================================

    private static UserProfileManager instance;

    private UserProfileWSAsyncTasks userProfileWSAsyncTasks;

    private Context context;

    /**
     * Private, so instances come only from getInstance.
     */
    private UserProfileManager(Context context) {
        this.context = context;
        userProfileWSAsyncTasks = new UserProfileWSAsyncTasks(this.context);
    }

    public static UserProfileManager getInstance(Context context) {
        // Only the first call creates the instance and takes its context; a context passed later
        // is not used.
        if (UserProfileManager.instance == null) {
            UserProfileManager.instance = new UserProfileManager(context);
            instance.context = context;
        }

        return UserProfileManager.instance;
    }
}
