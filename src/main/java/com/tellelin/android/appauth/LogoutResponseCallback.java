/*
 * Receives a logout's outcome, where true means no network or JSON error occurred.
 */
package com.tellelin.android.appauth;

public interface LogoutResponseCallback {
    public void logoutComplete(boolean status);
}
