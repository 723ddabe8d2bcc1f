package com.tellelin.android.login;

/**
 * Outcome of a sign-in.
 */
public interface LoginListener {
    void onLoginSuccessful();

    void onLoginFailure();

    void onCredentialsNotSaved();
}
