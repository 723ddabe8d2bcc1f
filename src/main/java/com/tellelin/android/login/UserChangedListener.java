package com.tellelin.android.login;

import androidx.annotation.StringRes;

/**
 * Notifies the current user status change.
 */

public interface UserChangedListener {
    /** Notifies that the current user is ready to be used. */
    void onUserInfoUpdated();

    /** Notifies that the user info is not available.
     * @param reason a human readable reason of why the updated info is not available.
     */
    void onUserInfoUnavailable(@StringRes int reason);
}
